/*
 * Declares a documented marker annotation with no members that is kept only in source; the bridge
 * puts it on Int ad type values such as adTypes and enabledAdTypes.
 */
package com.cleversolutions.ads

import kotlin.annotation.AnnotationRetention
import kotlin.annotation.AnnotationTarget
import kotlin.annotation.MustBeDocumented

@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.FIELD, AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER, AnnotationTarget.CONSTRUCTOR, AnnotationTarget.TYPE, AnnotationTarget.TYPE_PARAMETER)
@MustBeDocumented
annotation class AdTypeFlagsDef
