package eu.pridemex.app;

public final class BuildConfig {
}
