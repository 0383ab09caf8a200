// Stand-in for the ads SDK's file filter (app.util.y31): accepts a file whose whole name the pattern matches.
package app.util;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public class y31 implements FileFilter {
    private final Pattern pattern;

    public y31(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean accept(File file) {
        return pattern.matcher(file.getName()).matches();
    }
}
