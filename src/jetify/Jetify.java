/*
 * Command-line step that runs Jetifier with its default config over every .aar and .jar found
 * directly in args[0]. Each rewritten archive goes under the same file name into args[1], which is
 * created if needed, and the step prints how many of the archives were changed.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

/** Build step: rewrites android.support.* to androidx.* in every aar of args[0], into args[1]. */
public class Jetify {
    public static void main(String[] args) {
        File in = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        Set<FileMapping> files = new HashSet<>();
        // listFiles returns null when args[0] is not a readable directory, so the input directory
        // must exist before this runs.
        for (File f : in.listFiles((d, n) -> n.endsWith(".aar") || n.endsWith(".jar"))) {
            files.add(new FileMapping(f, new File(out, f.getName())));
        }
        Processor p = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, false, null);
        System.out.println("jetified " + p.transform2(files, true, false).getNumberOfLibsModified() + " of " + files.size());
    }
}
