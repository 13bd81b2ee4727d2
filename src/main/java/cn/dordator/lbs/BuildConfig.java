package cn.dordator.lbs;

public final class BuildConfig {
}
