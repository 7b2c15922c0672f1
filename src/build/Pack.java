import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Build step: packs each folder of src/main/pak into FOLDER.pak in the layout ResourceFile reads.
 * An entry is named by its path inside the folder, found by that name's hash (String.hashCode is
 * ResourceFile.hashName), and its start counts from the first data byte.
 * Usage: java Pack.java SOURCE_DIR OUTPUT_DIR
 */
public class Pack
{
    public static void main(String[] args) throws IOException
    {
        File out = new File(args[1]);
        out.mkdirs();
        for (File dir : new File(args[0]).listFiles(File::isDirectory))
        {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(dir.toPath()))
            {
                files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (DataOutputStream pak = new DataOutputStream(
                new FileOutputStream(new File(out, dir.getName() + ".pak"))))
            {
                pak.writeInt(0);
                pak.writeInt(8 + 12 * files.size());   // from here to the first data byte
                pak.writeInt(files.size());
                for (Path f : files)
                {
                    byte[] bytes = Files.readAllBytes(f);
                    pak.writeInt(dir.toPath().relativize(f).toString().replace('\\', '/').hashCode());
                    pak.writeInt(bytes.length);
                    pak.writeInt(data.size());
                    data.write(bytes);
                }
                pak.writeInt(data.size() + 4);
                data.writeTo(pak);
            }
        }
    }
}
