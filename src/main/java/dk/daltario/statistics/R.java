package dk.daltario.statistics;

public final class R {
    public static final class layout {
        public static final int main=0x7f040058;
    }
    public static final class string {
        public static final int app_name=0x7f080089;
    }
}
