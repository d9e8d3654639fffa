// Stand-in for the Unity Ads SDK's mediation metadata (com.unity3d.ads.metadata.MediationMetaData): the mediator's
// name and version under the "mediation" category.
package com.unity3d.ads.metadata;

import android.content.Context;

public class MediationMetaData extends MetaData {
    public MediationMetaData(Context context) {
        super(context);
    }

    public void setName(String name) { set("mediation.name", name); }
    public void setVersion(String version) { set("mediation.version", version); }
}
