package fr.evvania.verifapk;

/**
 * Expose uniquement Theme_VerifApk.
 */
public final class R {
    private R() {}
    public static final class style {
        private style() {}
        public static int Theme_VerifApk = 2131296266;
    }
}
