/*
 * Streams a VCF line by line and writes, per chromosome, a fixed-width binary track in which the
 * Nth 4-byte record holds site N's rounded QUAL, sample GQ, INFO MQ and INFO DP, then writes a
 * text file of the largest values seen. The constructor runs the whole conversion. go keeps one
 * open stream and one next-site counter per entry of chromosomes, and StrChrToInt maps column 0 to
 * that shared index. A malformed line stops the run early, leaving the .bco files written so far
 * and no summary.
 */
package wk;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.StringTokenizer;

// Converts a VCF file into one .bco file per chromosome (4 bytes per site) plus a summary text file

public class FormatVcf2bcoWk {

	/**
	 * Index order must match StrChrToInt: MT is 0, numbered chromosomes 1 to 22 sit at their own
	 * number, X is 23 and Y is 24.
	 */
	public String[] chromosomes = { "MT", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14",
			"15", "16", "17", "18", "19", "20", "21", "22", "X", "Y" };
	File vcfF;
	String outputStem;

	/**
	 * Does all the work before returning, so constructing the object is the conversion; there is
	 * no separate call to make.
	 */
	public FormatVcf2bcoWk(File vcfF, String outputStem) {
		this.vcfF = vcfF;
		this.outputStem = outputStem;
		go();
	}

	private void go() {
		String errFlag = "";
		try {
			// 检查结果文件是否存在
			File[] outputFiles = new File[chromosomes.length];
			BufferedOutputStream[] out = new BufferedOutputStream[chromosomes.length];
			// currentSite[i] is the next position, starting at 1, that chromosome i's stream
			// expects, so site N lands at byte offset (N-1)*4.
			long[] currentSite = new long[chromosomes.length];
			for (int i = 0; i < chromosomes.length; i++) {
				outputFiles[i] = new File(outputStem + "_." + chromosomes[i] + ".bco");
				// Existing outputs are deleted and recreated so each run starts from empty tracks.
				if (outputFiles[i].exists()) {
					outputFiles[i].delete();
				}
				out[i] = new BufferedOutputStream(new FileOutputStream(outputFiles[i]));
				currentSite[i] = 1;
			}

			// 读取vcf
			String str;
			// These maxima are taken from the rounded values before clamping to 255, so the
			// summary can report values larger than any stored byte.
			int maxrd = 0;
			int maxcscore = 0;
			int maxsnpquality = 0;
			int maxrms = 0;

			int genoqualidx = 0;
			boolean genoqualityidxdefined = false;

			BufferedReader br = new BufferedReader(new FileReader(vcfF));
			long count = 0;
			while ((str = br.readLine()) != null) {
				count++;
				str = str.trim();
				if (str.equals("") == false && str.startsWith("#") == false) {

					// Kept for the outer catch so an unexpected exception reports the offending
					// line and its 1-based line number, which counts headers and blank lines too.
					errFlag = str + "\nLine: " + count;
					StringTokenizer st = new StringTokenizer(str);
					String[] cols = new String[10];

					String genocolflag = "";

					// Only the first ten whitespace-separated columns are read, so only the first
					// sample column is used and any later tokens are ignored.
					if (st.countTokens() >= 10) {
						for (int c = 0; c < 10; c++) {
							cols[c] = st.nextToken();
						}
					} else {
						System.out.println("* Format error. Column number must be >= 10.\n");
						br.close();
						for (int i = 0; i < chromosomes.length; i++) {
							out[i].close();
						}
						return;
					}

					genocolflag = cols[8];
					// The GQ position is fixed by the first record whose FORMAT contains GQ, and
					// all later records reuse it. Only the first five colon-separated fields are
					// searched.
					if (!genoqualityidxdefined && (":" + genocolflag + ":").indexOf(":GQ:") != -1) {// identify "GQ" column index

						StringTokenizer genoflagst = new StringTokenizer(genocolflag, ":");
						String[] genoflags = new String[5];

						genoflags[0] = genoflagst.hasMoreTokens() ? genoflagst.nextToken() : "";
						genoflags[1] = genoflagst.hasMoreTokens() ? genoflagst.nextToken() : "";
						genoflags[2] = genoflagst.hasMoreTokens() ? genoflagst.nextToken() : "";
						genoflags[3] = genoflagst.hasMoreTokens() ? genoflagst.nextToken() : "";
						genoflags[4] = genoflagst.hasMoreTokens() ? genoflagst.nextToken() : "";

						if (genoflags[0].equals("GQ")) {
							genoqualidx = 0;
						}
						if (genoflags[1].equals("GQ")) {
							genoqualidx = 1;
						}
						if (genoflags[2].equals("GQ")) {
							genoqualidx = 2;
						}
						if (genoflags[3].equals("GQ")) {
							genoqualidx = 3;
						}
						if (genoflags[4].equals("GQ")) {
							genoqualidx = 4;
						}
						genoqualityidxdefined = true;
					}

					// Unrecognised names such as chr1 give -9, and numbers above 24 fall outside
					// the array, so the check below skips those records without output.
					int intchr = StrChrToInt(cols[0]);

					if (intchr >= 0 && intchr < chromosomes.length) {
						long site = Long.parseLong(cols[1]);

						String info = cols[7];
						String genocol = cols[9];

						// "." marks a missing QUAL or GQ, as does a GQ cut off the sample column, and
						// is read as 0.
						String strconsensusquality = cols[5].equals(".") ? "0" : cols[5];
						String strsnpquality = "0";
						String strRMSquality = "0";
						String strreaddepth = "0";

						StringTokenizer infost = new StringTokenizer(info, ";");// MQ = RMS mapping quality, DP = depth
						while (infost.hasMoreTokens()) {
							String thisinfcol = infost.nextToken();
							if (thisinfcol.startsWith("DP=")) {
								strreaddepth = thisinfcol.substring(3);
							}
							if (thisinfcol.startsWith("MQ=")) {
								strRMSquality = thisinfcol.substring(3);
							}
						}

						// Without GQ in this record's FORMAT the SNP quality stays 0, even when an
						// earlier record fixed the GQ position.
						if ((":" + genocolflag + ":").indexOf(":GQ:") != -1) {
							StringTokenizer genost = new StringTokenizer(genocol, ":");
							String[] genos = new String[5];
							genos[0] = genost.hasMoreTokens() ? genost.nextToken() : ".";
							genos[1] = genost.hasMoreTokens() ? genost.nextToken() : ".";
							genos[2] = genost.hasMoreTokens() ? genost.nextToken() : ".";
							genos[3] = genost.hasMoreTokens() ? genost.nextToken() : ".";
							genos[4] = genost.hasMoreTokens() ? genost.nextToken() : ".";

							strsnpquality = genos[genoqualidx].equals(".") ? "0" : genos[genoqualidx];
						}

						int icscore = 0;
						int isnpquality = 0;
						int irmsquality = 0;
						int ireaddepth = 0;

						try {
							// Each value is parsed as a double and rounded, so 37.5 becomes 38;
							// any non-numeric value stops the whole run here.
							icscore = (int) Math.round(Double.parseDouble(strconsensusquality));
							isnpquality = (int) Math.round(Double.parseDouble(strsnpquality));
							irmsquality = (int) Math.round(Double.parseDouble(strRMSquality));
							ireaddepth = (int) Math.round(Double.parseDouble(strreaddepth));
						} catch (Throwable tt) {
							System.out.println("strconsensusquality =" + strconsensusquality);
							System.out.println("strsnpquality =" + strsnpquality);
							System.out.println("strRMSquality =" + strRMSquality);
							System.out.println("strreaddepth =" + strreaddepth);

							System.out.println("Exception. Exit. Quality score format error: " + errFlag);
							br.close();
							for (int i = 0; i < chromosomes.length; i++) {
								out[i].close();
							}
							return;
						}

						maxrd = Math.max(maxrd, ireaddepth);
						maxcscore = Math.max(maxcscore, icscore);
						maxsnpquality = Math.max(maxsnpquality, isnpquality);
						maxrms = Math.max(maxrms, irmsquality);

						// Clamp to 255, the top of the byte range: DP=400 is stored as 255, while
						// a depth of 30 becomes byte -98 below and reads back by adding 128.
						if (icscore > 255) {
							icscore = 255;
						}

						if (isnpquality > 255) {
							isnpquality = 255;
						}
						if (irmsquality > 255) {
							irmsquality = 255;
						}
						if (ireaddepth > 255) {
							ireaddepth = 255;
						}

						// values 0..255 are stored as signed bytes shifted by -128
						byte cscore = (byte) (icscore - 128);
						byte snpquality = (byte) (isnpquality - 128);
						byte rmsquality = (byte) (irmsquality - 128);
						byte readdepth = (byte) (ireaddepth - 128);

						// Positions below the counter, such as repeats or out-of-order lines,
						// write nothing. A gap is filled first: with the counter at 1 and site 3,
						// two filler records cover sites 1 and 2, then site 3 is written and the
						// counter ends at 4.
						if (site != currentSite[intchr]) {
							if (site > currentSite[intchr]) {
								// fill skipped sites with zero scores
								for (long N = currentSite[intchr]; N < site; N++) {
									// -128 is the encoded form of 0 under the shift used above.
									out[intchr].write((byte) -128);
									out[intchr].write((byte) -128);
									out[intchr].write((byte) -128);
									out[intchr].write((byte) -128);
									currentSite[intchr]++;
								}
								out[intchr].write(cscore);
								out[intchr].write(snpquality);
								out[intchr].write(rmsquality);
								out[intchr].write(readdepth);
								currentSite[intchr]++;
							}
						} else {
							out[intchr].write(cscore);
							out[intchr].write(snpquality);
							out[intchr].write(rmsquality);
							out[intchr].write(readdepth);
							currentSite[intchr]++;
						}
					}
				}
			}
			// Only a run that reaches the end of the input flushes all streams and writes the
			// summary file.
			br.close();
			for (int i = 0; i < chromosomes.length; i++) {
				out[i].flush();
				out[i].close();
			}

			System.out.println("Maximum read depth = " + maxrd);
			File sumFile = new File(outputStem + "_.bco.txt");
			BufferedWriter bw = new BufferedWriter(new FileWriter(sumFile));
			bw.write("Maximum read depth = " + maxrd);
			bw.newLine();
			bw.write("Maximum SNP quality = " + maxsnpquality);
			bw.newLine();
			bw.write("Maximum consensus score = " + maxcscore);
			bw.newLine();
			bw.write("Maximum RMS score = " + maxrms);
			bw.newLine();
			bw.flush();
			bw.close();

		} catch (Throwable t) {
			System.out.println("Exception!");
			System.out.println("	" + errFlag);
			System.out.println("Internal code: " + t);
		}
	}

	/**
	 * Maps a chromosome name, case-insensitively, to its index in chromosomes: X is 23, Y is 24, M
	 * or MT is 0, digits give their own value, and anything unparsable gives -9. Negative or large
	 * numbers are returned as parsed, leaving the range check to the caller.
	 */
	public static int StrChrToInt(String strChr) {
		int bytechr = -9;
		strChr = strChr.toUpperCase();
		if (strChr.equals("X")) {
			bytechr = 23;
			return bytechr;
		}
		if (strChr.equals("Y")) {
			bytechr = 24;
			return bytechr;
		}
		if (strChr.equals("M") || strChr.equals("MT")) {
			bytechr = 0;
			return bytechr;
		}
		try {
			bytechr = Integer.parseInt(strChr);
		} catch (Throwable t) {
			bytechr = -9;
		}
		return bytechr;
	}

}
