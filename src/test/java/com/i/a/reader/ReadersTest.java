/*
 * Checks the PRD, KTR and HPR readers against small files that HarvesterFiles writes into a
 * temporary directory. Each test confirms what a reader extracts (user id, start date, format
 * name, measurements, samples, channels), and the PRD and KTR tests also confirm that a reader
 * refuses content of another format or a file missing required fields. Each test uses its own file
 * names within the instance's directory. Text-format start dates are checked by formatting the
 * parsed Date back with the yyyyMMddHHmmss pattern and comparing the strings.
 */
package com.i.a.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The harvester file readers on small files the test writes. */
@RunWith(RobolectricTestRunner.class)
public class ReadersTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets a fresh temporary
     * directory.
     */
    final File dir = Files.createTempDirectory("harvestdata").toFile();

    /**
     * The explicit constructor exists only to declare the checked exception that the field
     * initializer's createTempDirectory can throw, as Java requires.
     */
    public ReadersTest() throws Exception {
    }

    /**
     * Uses the JVM default time zone, so the round trip matches only when the reader parses the
     * text in that same zone.
     */
    static String day(java.util.Date date) {
        return new SimpleDateFormat("yyyyMMddHHmmss").format(date);
    }

    @Test
    public void prdGivesUserIdStartDateMeasurementsAndTotals() throws Exception {
        File file = HarvesterFiles.write(dir, "k1.prd", HarvesterFiles.prd("1001H1", "20261216120000"));
        Report report = new PrdReader().readPrdFile(file.getPath());

        assertEquals("1001H1", report.userId);
        assertEquals("20261216120000", day(report.getStartDate()));
        assertEquals("PRD", report.format);
        // One variable (12.500 from 5 samples) and the object's total: 4 + 1 logs, 7.250.
        assertEquals(2, report.measurements.size());
        // The value 12.5 comes from the fields 241 and 1241; the next test removes these fields,
        // and the one after splits them over separate lines.
        assertEquals(12.5, report.measurements.get(0).value, 1e-9);
        assertEquals("KUITU3", report.measurements.get(1).key);
        assertEquals(5, report.measurements.get(1).count);
        assertEquals(7.25, report.measurements.get(1).value, 1e-9);
        assertEquals(1, report.samples.size());
        assertEquals(1, report.channels.size());
    }

    @Test
    public void prdRefusesOtherFilesAndMissingVariables() throws Exception {
        // Content in KTR format under a .pri name must be refused, so the reader has to go by the
        // content, not the extension.
        File ktr = HarvesterFiles.write(dir, "k1.pri", HarvesterFiles.ktr("1001H1", "20261216120000"));
        // Without its value fields the PRD file still has the variable but no value, and must also
        // be refused.
        File noValues = HarvesterFiles.write(dir, "k2.prd",
                HarvesterFiles.prd("1001H1", "20261216120000").replace("~241 4 12~1241 4 500", ""));
        for (File file : new File[] {ktr, noValues}) {
            try {
                new PrdReader().readPrdFile(file.getPath());
                // fail throws an AssertionError, which is not a RuntimeException, so a file that
                // is wrongly accepted fails the test instead of being caught below.
                fail(file.getName());
            } catch (RuntimeException expected) {
                // refused
            }
        }
    }

    @Test
    public void prdIntegerListsOnTheirOwnLinesKeepAllValues() throws Exception {
        // The list ends at the next '~'. Values may follow the tag on one line ending in CRLF, or
        // each sit on its own line; both layouts give [3, 4].
        assertEquals(java.util.Arrays.asList(3, 4), FieldParser.extractIntegerList("~122 1 3 4\r\n~", "~122 1 ", 0));
        assertEquals(java.util.Arrays.asList(3, 4), FieldParser.extractIntegerList("~122 1 \n3\n4\n~", "~122 1 ", 0));
        // The split layout inside a whole file must still give 12.5.
        File file = HarvesterFiles.write(dir, "k5.prd", HarvesterFiles.prd("1001H1", "20261216120000")
                .replace("~241 4 12~1241 4 500", "~241 4 \n12\n~1241 4 \n500\n"));
        assertEquals(12.5, new PrdReader().readPrdFile(file.getPath()).measurements.get(0).value, 1e-9);
    }

    @Test
    public void ktrWithAnEmptyUserIdGivesAnEmptyUserId() throws Exception {
        // An empty user id field, where the tag is followed directly by '~', yields an empty
        // string, not null.
        File file = HarvesterFiles.write(dir, "k3.ktr", HarvesterFiles.ktr("", "20261216120000"));
        Report report = new KtrReader().readKtrFile(file.getPath());
        assertEquals("", report.userId);
        assertEquals("20261216120000", day(report.getStartDate()));
    }

    @Test
    public void hprGivesTheObjectUserIdAndStartDate() throws Exception {
        // The expected value is compared as epoch milliseconds; the explicit +0000 offset makes it
        // independent of the default zone.
        File file = HarvesterFiles.write(dir, "k1.hpr", HarvesterFiles.hpr("1001H1", "2026-12-16T12:00:00.000+0000"));
        Report report = new MachineXmlReader().readMachineFile(file.getPath());

        assertEquals("1001H1", report.userId);
        assertEquals(1797422400000L, report.getStartDate().getTime());
        assertEquals("HPR", report.format);
    }

    @Test
    public void hprStartDateWithoutMillisecondsKeepsTheNextUserId() throws Exception {
        // Here the date element comes first and has no milliseconds; the user id that follows it
        // must still be read.
        File file = HarvesterFiles.write(dir, "k3.hpr", "<HarvestedProduction><Machine><ObjectDefinition>"
                + "<StartDate>2026-12-16T12:00:00+0000</StartDate><ObjectUserID>1001H1</ObjectUserID>"
                + "</ObjectDefinition></Machine></HarvestedProduction>");
        Report report = new MachineXmlReader().readMachineFile(file.getPath());
        assertEquals("1001H1", report.userId);
    }

    @Test
    public void hprWithoutDefinitionGivesNoUserId() throws Exception {
        // A Machine element without an ObjectDefinition gives null fields rather than an
        // exception.
        File file = HarvesterFiles.write(dir, "k2.hpr", "<HarvestedProduction><Machine/></HarvestedProduction>");
        Report report = new MachineXmlReader().readMachineFile(file.getPath());
        assertNull(report.userId);
        assertNull(report.getStartDate());
    }

    @Test
    public void ktrGivesUserIdAndStartDateAndRefusesOtherFiles() throws Exception {
        File file = HarvesterFiles.write(dir, "k1.ktr", HarvesterFiles.ktr("1001H1", "20261216120000"));
        Report report = new KtrReader().readKtrFile(file.getPath());
        assertEquals("1001H1", report.userId);
        assertEquals("20261216120000", day(report.getStartDate()));

        // PRD content under a .ktr name is refused, and the exception message mentions KTR.
        File prd = HarvesterFiles.write(dir, "k2.ktr", HarvesterFiles.prd("1001H1", "20261216120000"));
        try {
            new KtrReader().readKtrFile(prd.getPath());
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().contains("KTR"));
        }
    }
}
