// Build step: writes the R class of each AAR from its R.txt, as an app build does when it links
// the libraries' resources. AAR R.txt files carry placeholder ids, so each resource gets a unique
// id here; styleable indexes are kept and styleable arrays stay placeholders.
// Usage: java build/AarR.java <dir of unpacked AARs> <output source dir>

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AarR {
    public static void main(String[] args) throws IOException {
        Path out = Path.of(args[1]);
        Pattern pkg = Pattern.compile("package=\"([^\"]+)\"");
        Map<String, Integer> typeIds = new LinkedHashMap<>();
        int[] next = new int[64];
        List<Path> aars = new ArrayList<>();
        try (var dirs = Files.list(Path.of(args[0]))) {
            dirs.filter(d -> Files.isRegularFile(d.resolve("AndroidManifest.xml"))).sorted().forEach(aars::add);
        }
        for (Path aar : aars) {
            Matcher m = pkg.matcher(Files.readString(aar.resolve("AndroidManifest.xml")));
            if (!m.find()) continue;
            String packageName = m.group(1);
            Path rTxt = aar.resolve("R.txt");
            List<String> lines = Files.isRegularFile(rTxt) ? Files.readAllLines(rTxt) : List.of();
            Map<String, StringBuilder> classes = new LinkedHashMap<>();
            for (String line : lines) {
                String[] f = line.trim().split(" ", 4);
                if (f.length < 4) continue;
                String value;
                if (f[1].equals("styleable")) {
                    value = f[0].equals("int[]") ? "new int[] " + f[3] : f[3];
                } else {
                    int type = typeIds.computeIfAbsent(f[1], t -> typeIds.size() + 1);
                    value = String.format("0x7f%02x%04x", type, next[type]++);
                }
                classes.computeIfAbsent(f[1], t -> new StringBuilder())
                        .append("        public static ").append(f[0]).append(' ').append(f[2])
                        .append(" = ").append(value).append(";\n");
            }
            StringBuilder src = new StringBuilder("package " + packageName + ";\n\npublic final class R {\n");
            classes.forEach((type, body) ->
                    src.append("    public static final class ").append(type).append(" {\n").append(body).append("    }\n"));
            src.append("}\n");
            Path file = out.resolve(packageName.replace('.', '/')).resolve("R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, src);
        }
    }
}
