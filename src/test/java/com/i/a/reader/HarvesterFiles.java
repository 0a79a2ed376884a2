package com.i.a.reader;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Small harvester files as the harvester's transfer program writes them (the test's own data). */
public final class HarvesterFiles {

    private HarvesterFiles() {
    }

    /** A production file (.prd/.pri) of one object with one variable: 12.500 from 5 samples. */
    public static String prd(String userId, String start) {
        return "1 2 PRD~2 2 " + userId + "~16 4 " + start + "~111 1 1~120 3 \nKUITU\n~122 1 1~124 2 \nK1\n"
                + "~222 2 5~241 4 12~1241 4 500~231 1 4~231 7 1~246 1 7~1246 1 250~116 1 1~121 2 \nPituus\n"
                + "~121 1 \nPIT\n~232 2 5~236 2 1~1236 2 0~234 2 9~1234 2 0~32 2 \ncm\n~126 1 \nX\n"
                + "~117 1 1~118 1 1~131 1 0~132 1 0~201 1 1~202 1 1~1202 1 0~";
    }

    /** A harvested production file (.hpr, XML). */
    public static String hpr(String userId, String start) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><HarvestedProduction><Machine><ObjectDefinition>"
                + "<ObjectName>Koivula</ObjectName><ObjectUserID>" + userId + "</ObjectUserID><StartDate>" + start
                + "</StartDate></ObjectDefinition></Machine></HarvestedProduction>";
    }

    /** A forwarding file (.ktr). */
    public static String ktr(String userId, String start) {
        return "1 2 KTR~2 2 " + userId + "~16 4 " + start + "~";
    }

    public static File write(File dir, String name, String contents) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), contents.getBytes(StandardCharsets.ISO_8859_1));
        return file;
    }
}
