// Stand-in for the ads SDK's ABI names (app.util.ql1): the name of an ABI code.
package app.util;

public class ql1 {
    public static String b(int abi) {
        switch (abi) {
            case 2:
                return "arm";
            case 3:
                return "x86";
            case 4:
                return "arm64";
            case 5:
                return "x86_64";
            default:
                return "unknown";
        }
    }
}
