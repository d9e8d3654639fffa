package com.cleversolutions.ads.mediation
