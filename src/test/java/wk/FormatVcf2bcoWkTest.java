/*
 * Tests wk.Main, which reads a VCF and writes one .bco byte file per chromosome plus a text
 * summary of maxima. The convert helper runs Main in this JVM and captures what it prints, and it
 * sets the stem that bco and summary use to find the outputs, so those two helpers only work after
 * convert. Error paths that end the JVM go through runChild instead. Each site becomes four bytes:
 * QUAL, GQ, MQ and DP, each stored as its value minus 128.
 */
package wk;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatVcf2bcoWkTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every column after QUAL for a well-formed site: INFO gives DP=20 and MQ=60, and GQ is the
	 * second FORMAT key, with sample value 99.
	 */
	static final String FMT = "\tPASS\tDP=20;MQ=60\tGT:GQ:DP:AD:PL\t0/1:99:20:10,10:0,0,0";

	/**
	 * Set by convert; outputs are named stem + "_." + chromosome + ".bco" and stem + "_.bco.txt".
	 */
	String stem;

	/** Writes the VCF lines to a file and runs wk.Main on it in this JVM; returns what it printed. */
	String convert(String... lines) throws Exception {
		File vcf = tmp.newFile("in.vcf");
		Files.write(vcf.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
		stem = new File(tmp.getRoot(), "out").getPath();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		PrintStream old = System.out;
		// Main prints to System.out, so it is redirected into buf and restored in finally, even if
		// Main throws.
		System.setOut(new PrintStream(buf, true, "UTF-8"));
		try {
			Main.main(new String[] { vcf.getPath(), stem });
		} finally {
			System.setOut(old);
		}
		return buf.toString("UTF-8");
	}

	byte[] bco(String chr) throws Exception {
		return Files.readAllBytes(new File(stem + "_." + chr + ".bco").toPath());
	}

	String summary() throws Exception {
		return new String(Files.readAllBytes(new File(stem + "_.bco.txt").toPath()), StandardCharsets.UTF_8);
	}

	/** Runs wk.Main in a child JVM, since its error paths end in System.exit(0). */
	static String runChild(String... args) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		String[] cmd = new String[3 + args.length];
		cmd[0] = java;
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		System.arraycopy(args, 0, cmd, 3, args.length);
		// Merging stderr into stdout puts every message into the returned text.
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = p.getInputStream().read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		// Main's error paths exit with status 0, so anything else means a crash.
		assertEquals(0, p.waitFor());
		return buf.toString("UTF-8");
	}

	@Test
	public void convertsVcfIntoBcoFilesAndSummary() throws Exception {
		String out = convert("##fileformat=VCFv4.1", "#CHROM\tPOS\tID\tREF\tALT\tQUAL\tFILTER\tINFO\tFORMAT\tS1",
				"1\t1\t.\tA\tG\t50" + FMT);
		assertTrue(out, out.contains("Maximum read depth = 20"));
		// 50, 99, 60 and 20 minus 128 give -78, -29, -68 and -108.
		assertArrayEquals(new byte[] { 50 - 128, 99 - 128, 60 - 128, 20 - 128 }, bco("1"));
		// All 25 chromosome files exist even though only chromosome 1 has a site, and the others
		// stay empty.
		assertEquals(25, tmp.getRoot().list((dir, name) -> name.endsWith(".bco")).length);
		assertEquals(0, bco("MT").length + bco("22").length + bco("Y").length);
		assertEquals("Maximum read depth = 20\nMaximum SNP quality = 99\nMaximum consensus score = 50\n"
				+ "Maximum RMS score = 60\n", summary().replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void wrongArgumentCountPrintsUsage() throws Exception {
		assertEquals("Parameter should be: [vcf file] [output stem] \nExit\n",
				runChild("wk.Main", "only-one").replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void missingInputFilePrintsMessage() throws Exception {
		String missing = new File(tmp.getRoot(), "missing.vcf").getPath();
		assertEquals("Pileup file does not exist. \nExit\n",
				runChild("wk.Main", missing, missing).replace(System.lineSeparator(), "\n"));
	}

	@Test
	public void valuesAboveRangeAreClampedButSummaryKeepsMaxima() throws Exception {
		convert("1\t1\t.\tA\tG\t300.4\tPASS\tDP=1000;MQ=256\tGT:GQ:DP:AD:PL\t0/1:0:20:10,10:0,0,0");
		// Bytes are clamped to the range -128..127: QUAL 300.4, MQ 256 and DP 1000 all saturate at
		// 127, and GQ 0 gives -128.
		assertArrayEquals(new byte[] { 127, -128, 127, 127 }, bco("1"));
		String sum = summary();
		assertTrue(sum, sum.contains("Maximum read depth = 1000") && sum.contains("Maximum consensus score = 300")
				&& sum.contains("Maximum RMS score = 256") && sum.contains("Maximum SNP quality = 0"));
	}

	@Test
	public void skippedSitesAreZeroFilledAndRepeatedOrLowerSitesWriteNothing() throws Exception {
		convert("2\t3\t.\tA\tG\t10" + FMT, "2\t3\t.\tA\tG\t11" + FMT, "2\t2\t.\tA\tG\t12" + FMT,
				"2\t4\t.\tA\tG\t13" + FMT);
		// z is the byte for the value 0.
		byte z = -128;
		// The first site is at position 3, so positions 1 and 2 get eight zero bytes. The repeated
		// 3 and the lower 2 are not past the last written position, so they add nothing; position
		// 4 follows.
		assertArrayEquals(new byte[] { z, z, z, z, z, z, z, z, 10 - 128, -29, -68, -108, 13 - 128, -29, -68, -108 },
				bco("2"));
	}

	@Test
	public void chromosomeNamesMapToTheirFilesAndUnknownNamesAreSkipped() throws Exception {
		// Lowercase "y" still reaches the Y file, while "chr1" matches no file and is dropped.
		convert("X\t1\t.\tA\tG\t1" + FMT, "y\t1\t.\tA\tG\t2" + FMT, "MT\t1\t.\tA\tG\t3" + FMT,
				"chr1\t1\t.\tA\tG\t4" + FMT);
		assertEquals(1 - 128, bco("X")[0]);
		assertEquals(2 - 128, bco("Y")[0]);
		assertEquals(3 - 128, bco("MT")[0]);
		assertEquals(0, bco("1").length);
	}

	@Test
	public void gqPositionComesFromFormatAndMissingGqGivesZero() throws Exception {
		// GQ is looked up by its index in FORMAT, here 0, giving 42. The second line has no GQ
		// key, so the leading 77 is ignored; neither line has MQ, so both get 0.
		convert("3\t1\t.\tA\tG\t5\tPASS\tDP=7\tGQ:GT:DP:AD:PL\t42:0/1:7:3,4:0,0,0",
				"3\t2\t.\tA\tG\t5\tPASS\tDP=7\tGT:DP:AD:PL:XX\t77:0/1:7:3,4:0");
		assertArrayEquals(new byte[] { 5 - 128, 42 - 128, -128, 7 - 128, 5 - 128, -128, -128, 7 - 128 }, bco("3"));
	}

	@Test
	public void missingQualityOrGqAndShortFormatOrSampleAreReadAsZero() throws Exception {
		// QUAL "." and the RGQ key both read as 0; a two-key FORMAT still yields GQ 42, and a
		// sample of "./." has no GQ value.
		convert("4\t1\t.\tA\tG\t.\tPASS\tDP=7\tGT:AD:DP:RGQ\t0/0:7,0:7:21",
				"4\t2\t.\tA\tG\t5\tPASS\tDP=7\tGT:GQ\t0/1:42",
				"4\t3\t.\tA\tG\t6\tPASS\tDP=7\tGT:GQ:DP:AD:PL\t./.");
		assertArrayEquals(new byte[] { -128, -128, -128, 7 - 128, 5 - 128, 42 - 128, -128, 7 - 128, 6 - 128, -128, -128,
				7 - 128 }, bco("4"));
	}

	@Test
	public void formatErrorsStopTheRun() throws Exception {
		String out = convert("1\t1\t.\tA\tG\t50\tPASS\tDP=20");
		assertTrue(out, out.contains("* Format error. Column number must be >= 10.") && !out.contains("Exception!"));
		assertFalse(new File(stem + "_.bco.txt").exists());

		// TemporaryFolder.newFile fails if "in.vcf" already exists, so the folder is recreated
		// before the second convert.
		tmp.delete();
		tmp.create();
		out = convert("1\t1\t.\tA\tG\tx" + FMT);
		assertTrue(out, out.contains("Quality score format error"));
		assertFalse(out.contains("Maximum read depth"));
	}
}
