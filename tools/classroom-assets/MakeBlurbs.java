/*
 * Builds the app's default blurb texts from the BlurbEnum source and the files in stubs/blurbs.
 * Each NAME(number) pair found in the enum source maps a blurb name to its id. Each file's keys
 * are turned into "blurb!<id>", and its culture is the file name without ".properties". The whole
 * map is then written with Java serialization.
 */
import java.io.*;
import java.util.*;
import java.util.regex.*;

/** Writes src/main/assets/sdkBlurbsDefaultData from stubs/blurbs/<culture>.properties (keys = BlurbEnum names). */
public class MakeBlurbs {
    public static void main(String[] a) throws Exception {
        Map<String, Integer> ids = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)\\((\\d+)\\)").matcher(new String(java.nio.file.Files.readAllBytes(
                new File("src/main/java/com/ef/evc/classroom/localization/BlurbEnum.java").toPath()), "UTF-8"));
        while (m.find()) ids.put(m.group(1), Integer.parseInt(m.group(2)));
        HashMap<String, HashMap<String, String>> all = new HashMap<>();
        for (File f : new File("stubs/blurbs").listFiles()) {
            Properties p = new Properties();
            try (Reader r = new InputStreamReader(new FileInputStream(f), "UTF-8")) { p.load(r); }
            HashMap<String, String> texts = new HashMap<>();
            for (String k : p.stringPropertyNames()) texts.put("blurb!" + ids.get(k), p.getProperty(k));
            all.put(f.getName().replace(".properties", ""), texts);
        }
        // The reader must deserialize a HashMap of culture to HashMap of "blurb!<id>" to text,
        // since writeObject stores exactly these types.
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream("src/main/assets/sdkBlurbsDefaultData"))) {
            o.writeObject(all);
        }
    }
}
