/*
 * Parses a PRD text file into a Report: header strings and dates first, then four lists built from
 * parallel tag arrays. These are measurements per object value, samples per channel, channels per
 * channel sub-block, and one dated entry per channel code. Running cursors index the arrays across
 * all objects, so each array must match the counts from "~111 1 ", "~122 1 " and "~116 1 ".
 * Required tags that are missing raise RuntimeException; optional ones default or are skipped.
 * Measurements, samples and channels whose count is 0 are left out.
 */
package com.i.a.reader;

import java.io.File;
import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Parses PRD result files
 */
public class PrdReader {

    public Report readPrdFile(String fileName){
        Report result = new Report();
        String contents="";

        File file = new File(fileName);

        // The buffer is sized from file.length(), which is 0 for a missing file. contents then
        // stays "", extractValue below returns null, and fileType.equalsIgnoreCase throws
        // NullPointerException.
        byte[] b = new byte[(int)file.length()];

        if (file.exists()) {
            try (FileInputStream fs = new FileInputStream(file)) {
                // Bytes are decoded with the platform default charset.
                fs.read(b);
                contents = new String(b);
            } catch (Exception e) {
                throw new RuntimeException(e.getLocalizedMessage());
            }
        }

        //read type, must be PRD
        String fileType = FieldParser.extractValue(contents, "1 2", 0, true );
        if(!fileType.equalsIgnoreCase("PRD")){
            throw new RuntimeException("File is not a valid PRD -file");
        }

        result.userId = FieldParser.extractValue(contents, "~2 2", 0, true );
        result.code = FieldParser.extractValue(contents, "~3 2", 0, true );
        result.description = FieldParser.extractValue(contents, "~32 1", 0, true );

        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

        // A missing or unparsable timestamp is ignored, and that date stays null; endDate,
        // modifiedDate and startDate are parsed independently.
        try {
            String endDateVal = FieldParser.extractValue(contents, "~17 4", 0, true);
            result.endDate = format.parse(endDateVal);
        }catch (Exception ex){

        }

        result.fileName = file.getName();
        result.format = "PRD";
        result.serial = FieldParser.extractValue(contents, "~33 1", 0, true );

        String versCode = FieldParser.extractValue(contents, "~5 1", 0, true );
        result.version = versCode;

        try {
            String modifiedDateVal = FieldParser.extractValue(contents, "~12 4", 0, true);

            result.modifiedDate = format.parse(modifiedDateVal);
        }catch (Exception ex){

        }
        try {
            String startDateVal = FieldParser.extractValue(contents, "~16 4", 0, true);
            result.startDate = format.parse(startDateVal);

        }catch (Exception ex){

        }

        result.title = FieldParser.extractValue(contents, "~21 1", 0, true );
        // parseCount throws NumberFormatException for a missing or non-numeric count, so the check
        // below only catches an explicit 0.
        int objectCount = FieldParser.parseCount(contents);
        if (objectCount == 0){
            throw new RuntimeException("Invalid prd-file, variable ~111 1 "+" is missing ");
        }

        //get value counts
        List<Integer> valueCounts = FieldParser.extractIntegerList( contents, "~122 1 ", 0 );
        if(valueCounts.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~122 1 "+" is missing ");
        }

        //get short names
        List<String> shortNames = FieldParser.extractList( contents, "~124 2 ", 0);
        if(shortNames.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~124 2 "+" is missing ");
        }

        //get value counts
        List<Integer> samplesPerVar = FieldParser.extractIntegerList( contents, "~222 2 ", 0 );
        if(samplesPerVar.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~222 2 "+" is missing ");
        }

        //ok and nok counts
        List<Integer> okCounts = FieldParser.extractIntegerList( contents, "~231 1 ", 0 );
        List<Integer> nokCounts = FieldParser.extractIntegerList( contents, "~231 7 ", 0 );

        List<Double> values =  FieldParser.readDecimals241( contents );
        if(values.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~241 4 "+" is missing ");
        }

        // Optional, and missing fractions count as 0; both totals are added together per object
        // below.
        List<Double> totalValues = FieldParser.readDecimals246(contents);
        List<Double> totalFullValues = FieldParser.readDecimals24618(contents);

        //object ids
        List<String> ids = FieldParser.extractList( contents, "~120 3 ", 0);
        if(ids.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~120 3 "+" is missing ");
        }

        // currStamp walks shortNames, samplesPerVar and values across all objects in order.
        // Example: valueCounts [2, 1] gives object 0 entries 0 and 1, and object 1 entry 2, each
        // labelled with that object's id. Every list must hold at least the sum of valueCounts
        // items, or get throws.
        result.measurements = new ArrayList<>();
        int currStamp = 0;
        for( int i = 0; i < objectCount; i++){
            for(int j = 0; j < valueCounts.get(i); j++){
                Measurement entry = new Measurement();
                entry.label = ids.get(i);
                entry.key = shortNames.get(currStamp);
                entry.count = samplesPerVar.get(currStamp);
                entry.value = values.get(currStamp);
                entry.type = 0;

                // currStamp still advances for skipped entries so later ones stay aligned.
                if(entry.count > 0 ){
                    result.measurements.add(entry);
                }

                currStamp++;
            }
        }

        //if totals exist, add them as measurements, too
        for( int i = 0; i < objectCount; i++){
            int totalCount = 0;
            double totalValue = 0;
            if(okCounts.size()  >= i + 1) {
                totalCount += okCounts.get(i);
            }

            if(nokCounts.size() >= i + 1) {
                totalCount += nokCounts.get(i);
            }

            if(totalValues.size()  >= i + 1) {
                totalValue += totalValues.get(i);
            }

            if(totalFullValues.size() >= i + 1) {
                totalValue += totalFullValues.get(i);
            }

            Measurement totEntry = new Measurement();
            totEntry.label = ids.get(i);
            totEntry.key = totEntry.label+"3";
            totEntry.count = totalCount;
            totEntry.value = totalValue;
            totEntry.type = 0;

            if(totEntry.count > 0 ){
                result.measurements.add(totEntry);
            }
        }



        result.samples = new ArrayList<>();
        // Holds the channel count of each object and is indexed by object in the loops below.
        List<Integer> channelsPerVar = FieldParser.extractIntegerList( contents, "~116 1 ", 0 );
        if(channelsPerVar.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~222 2 "+" is missing ");
        }

        //get names
        List<String> varNames = FieldParser.extractList( contents, "~121 2 ", 0);
        if(varNames.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~121 2 "+" is missing ");
        }

        //get shorter names
        List<String> varSNames = FieldParser.extractList( contents, "~121 1 ", 0);
        if(varSNames.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~121 1 "+" is missing ");
        }

        List<Integer> samplesPerChannel = FieldParser.extractIntegerList( contents, "~232 2 ", 0 );
        if(samplesPerChannel.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~232 2 "+" is missing ");
        }

        //minimum values
        List<Double> minValues = FieldParser.readDecimals236( contents );
        if(minValues.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~236 2 "+" is missing ");
        }

        //maximum values
        List<Double> maxValues = FieldParser.readDecimals234( contents );
        if(maxValues.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~234 2 "+" is missing ");
        }

        //labels thing
        List<String> labels = FieldParser.extractList( contents, "~32 2 ", 0);
        if(labels.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~32 2 "+" is missing ");
        }

        List<String> labels2 = FieldParser.extractList( contents, "~126 1 ", 0);
        if(labels2.isEmpty()){
            throw  new RuntimeException("Invalid prd-file, variable ~126 1 "+" is missing ");
        }

        //channel codes
        List<String> channelCodes = FieldParser.extractList( contents, "~121 4 ", 0);
        // Without "~121 4 " codes, the short names from "~121 1 " serve as channel codes.
        if(channelCodes.isEmpty()){
            channelCodes = varSNames;
        }

        List<String> qualityDesc = FieldParser.extractList( contents, "~121 3 ", 0);
        // Blank quality descriptions become "X", the same value used below when a position has no
        // description. set works on the fixed-size list from splitLines.
        for (int i = 0; i < qualityDesc.size(); i++){
            if(qualityDesc.get(i).trim().length() == 0){
                qualityDesc.set(i, "X");
            }
        }

        // pos indexes the per-channel name lists, currStamp the per-channel-and-value lists
        // (sample counts, min, max) and sampleNum the per-value shortNames.
        currStamp = 0;
        int pos = 0;
        int position = 0;
        int sampleNum = 0;
        for( int i = 0; i < objectCount; i++) {
            for (int j = 0; j < valueCounts.get(i); j++){
                // pos is rewound to the object's first channel for every value, so all values of
                // an object share its channel names. After the last value, pos sits past them for
                // the next object. Example: one object with 2 channels and 3 values uses pos 0,1
                // three times, currStamp 0..5 and sampleNum 0..2.
                if(j == 0){
                    position = pos;
                }

                pos = position;
                for(int l = 0; l < channelsPerVar.get(i); l++){
                    String channelCode = " ";
                    if(channelCodes.size() > pos){
                        channelCode = channelCodes.get(pos);
                    }

                    Sample sample = new Sample();
                    sample.label = varNames.get(pos);
                    sample.sampleCount = samplesPerChannel.get(currStamp);
                    sample.unit = labels.get(pos);
                    sample.channelCode = channelCode;
                    sample.note = qualityDesc.size() > pos ? qualityDesc.get(pos) : "X" ;
                    sample.sampleId = shortNames.get(sampleNum);
                    sample.objectId = ids.get(i);
                    sample.minValue = minValues.get(currStamp);
                    sample.maxValue = maxValues.get(currStamp);

                    if(sample.sampleCount > 0 ) {
                        result.samples.add(sample);
                    }
                    pos++;
                    currStamp++;
                }
                sampleNum++;
            }
        }

        result.channels = new ArrayList<>();
        List<Integer> channelsA = FieldParser.extractIntegerList( contents, "~117 1 ", 0 );
        List<Integer> channelsB = FieldParser.extractIntegerList( contents, "~118 1 ", 0 );
        List<Integer> console = FieldParser.extractIntegerList( contents, "~131 1 ", 0 );
        List<Integer> consoleCh = FieldParser.extractIntegerList( contents, "~132 1 ", 0 );
        List<Integer> oscillos = FieldParser.extractIntegerList( contents, "~201 1 ", 0 );
        List<Double> scales = FieldParser.readDecimals202( contents );

        // oPos counts channels across objects and indexes the name lists, channelsA and channelsB.
        // bPos counts every (sp, t) pair and indexes oscillos and scales. resultHd indexes
        // consoleCh, moving once per sp plus once more per channel. spectrumLoc indexes console,
        // restarting at pstPos for each sp.
        int oPos=0, resultHd=0, bPos=0, pstPos=0, spectrumLoc=0;
        for(int i = 0; i < objectCount; i++){
            for(int j = 0; j < channelsPerVar.get(i); j++){
                // Each channel has channelsB[oPos] blocks of channelsA[oPos] items each.
                for(int sp = 0; sp < channelsB.get(oPos); sp++){
                    for(int t = 0; t < channelsA.get(oPos); t++) {
                        if (t == 0) {
                            spectrumLoc = pstPos;
                        }

                        String label = varNames.get(oPos);
                        String shortLabel = varSNames.get(oPos);
                        int channelHeader = oscillos.get(bPos);
                        String unit = labels.get(oPos);
                        String code = channelCodes.get(oPos);
                        String note = qualityDesc.size() > oPos ? qualityDesc.get(oPos) : "X";
                        double highFreq = scales.get(bPos);
                        int samples = console.get(spectrumLoc);
                        int size = consoleCh.get(resultHd);
                        // Example: oscillos 50 and consoleCh 4 give dataSize 200, stored as total
                        // 2.0 after the division by 100.
                        double dataSize = oscillos.get(bPos) * consoleCh.get(resultHd);

                        Channel channel = new Channel();
                        channel.label = label;
                        channel.shortLabel = shortLabel;
                        channel.count = channelHeader;
                        channel.unit = unit;
                        channel.code = code;
                        channel.note = note;
                        channel.scale = highFreq;
                        channel.position = samples;
                        channel.offset = size;
                        channel.total = dataSize / 100.0;

                        if(channel.count > 0 ){
                            result.channels.add(channel);
                        }

                        bPos++;
                        spectrumLoc++;
                    }
                    resultHd++;
                }
                // The extra step skips one consoleCh entry after each channel, and pstPos starts
                // the next channel's console index one past the last used. Example: channelsB 1
                // and channelsA 2 use console 0 and 1 and consoleCh 0, then resultHd becomes 2 and
                // pstPos 3.
                resultHd++;
                pstPos = spectrumLoc + 1;
                oPos++;

            }
        }

        // One entry per channel code, dated from "~121 5 " at the same index. A missing or
        // unparsable date becomes the current time, so every entry has a date.
        result.entries = new ArrayList<>();
        currStamp = 0;
        List<String> channelDates = FieldParser.extractList( contents, "~121 5 ", 0);
        for (String name: channelCodes
                ) {
            DateEntry entry = new DateEntry();
            entry.name = name;

            if(channelDates.size() > currStamp){
                try{
                    String dateStr = channelDates.get(currStamp);
                    entry.date = format.parse(dateStr);
                } catch (Exception ex){

                }
            }
            if( entry.date == null ){
                entry.date = new Date();
            }
            result.entries.add(entry);
            currStamp++;
        }


        return result;
    }

}
