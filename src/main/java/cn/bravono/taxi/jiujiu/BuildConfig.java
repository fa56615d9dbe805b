package cn.bravono.taxi.jiujiu;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
