/*
 * Loads a KTR result file as text, checks its type field and fills a Report with the user id, file
 * name, format and start date. Only these header fields are set; the Report's lists stay null.
 */
package com.i.a.reader;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;

/**
 * Reads KTR files
 */
public class KtrReader {

    public Report readKtrFile(String fileName){
        Report result = new Report();
        String contents="";

        File file = new File(fileName);

        // A missing file leaves contents empty, so extractValue below returns null and
        // fileType.equalsIgnoreCase throws NullPointerException.
        byte[] b = new byte[(int)file.length()];

        if (file.exists()) {
            try {
                FileInputStream fs;
                fs = new FileInputStream(file);
                try {
                    fs.read(b);
                } finally {
                    fs.close();
                }
                // Bytes are decoded with the platform default charset.
                contents = new String(b);
            } catch (Exception e) {
                throw new RuntimeException(e.getLocalizedMessage());
            }
        }

        //read type, must be KTR
        String fileType = FieldParser.extractValue(contents, "1 2", 0, true );
        if(!fileType.equalsIgnoreCase("KTR")){
            throw new RuntimeException("File is not a valid KTR -file");
        }

        result.userId = FieldParser.extractValue(contents, "~2 2", 0, true );

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

        result.fileName = file.getName();
        result.format = "KTR";
        // A missing or unparsable timestamp is ignored, and startDate stays null.
        try {
            String startDateVal = FieldParser.extractValue(contents, "~16 4", 0, true);
            result.startDate = format.parse(startDateVal);

        }catch (Exception ex){
        }

        return result;

    }
}
