package com.melvimex.ggwin.app;

public final class BuildConfig {

}
