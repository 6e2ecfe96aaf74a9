/*
 * Command-line entry point: requires exactly two arguments, an existing VCF path and an output
 * stem, then hands them to the converter, whose constructor runs the conversion.
 */
package wk;

import java.io.File;

public class Main {

	public Main(String[] args) {
		try {
			if (args == null || args.length != 2) {
				System.out.println("Parameter should be: [vcf file] [output stem] ");
				System.out.println("Exit");
				System.exit(0);
			}

			File vcfF = new File(args[0]);
			String outstem = args[1];
			if(!vcfF.exists()){
				System.out.println("Pileup file does not exist. ");
				System.out.println("Exit");
				System.exit(0);
			}


			new FormatVcf2bcoWk(vcfF,outstem);
			
		} catch (Throwable t) {
			System.out.println("Parameter error.");
			System.out.println("	"+t);
		}

	}

	public static void main(String[] args){
		new Main(args);
	}
	
}
