/*
 * Loads a PDF, keeps only a chosen page range, and rewrites the page content so that the kinds of
 * drawing picked on the command line are dropped, then saves the result. main turns the options
 * into static flags that eraseContents reads, so the flags must be set before any page is
 * processed. For each page, processPage parses the content into tokens, filters them through
 * eraseContents and writes a new compressed stream. processResources and processForm then walk the
 * form XObjects the page uses and filter each form's stream in place.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.io.FilenameUtils;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.MissingImageReaderException;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * This will erase all contents (Color, Character, Image, Graph, Shading) in PDF files.
 */
public class PDFcontentEraser extends PDFTextStripper {

	public PDFcontentEraser() throws IOException {
	}
	
	/**
	 * Set once in main from the option switches; every later call to eraseContents reads them, and
	 * while all are false the tokens pass through unchanged.
	 */
	static boolean erase_color = false;
	static boolean erase_char = false;
	static boolean erase_pic = false;
	static boolean erase_graph = false;
	static boolean erase_shad = false;

	public static void main(String[] args) throws IOException {
		
		Options options = new Options();
		// -i is the only required option; leaving it out makes parse throw ParseException, which
		// prints the usage text instead of processing anything.
		options.addOption(Option.builder("i").required().longOpt("input").hasArg().argName("Input PDF file").desc("Input File (PDF)").build());
		options.addOption(Option.builder("o").longOpt("output").hasArg().argName("Output PDF file").desc("Output File (PDF)").build());
		options.addOption(Option.builder("s").longOpt("start").hasArg().argName("Start Page").desc("Start Page").build());
		options.addOption(Option.builder("e").longOpt("end").hasArg().argName("End Page").desc("End Page").build());
		options.addOption(Option.builder("k").longOpt("color").argName("Color").desc("Erase All Color Settings").build());
		options.addOption(Option.builder("c").longOpt("character").argName("Character").desc("Erase All Characters").build());
		options.addOption(Option.builder("p").longOpt("picture").argName("Picture").desc("Erase All Pictures").build());
		options.addOption(Option.builder("g").longOpt("graphic").argName("Graphic").desc("Erase All Graphics").build());
		options.addOption(Option.builder("h").longOpt("shading").argName("Shading").desc("Erase All Shadings").build());
		HelpFormatter helpFormatter = new HelpFormatter();
		// A null comparator keeps the help output in the order the options were added.
		helpFormatter.setOptionComparator(null);

		CommandLineParser parser = new DefaultParser();
		PDDocument doc = null;
		try {
			CommandLine cmd = parser.parse(options, args);
			doc = PDDocument.load(new File(cmd.getOptionValue("i")));
			File file = new File(cmd.getOptionValue("i"));
			
			erase_color = cmd.hasOption("k");
			erase_char = cmd.hasOption("c");
			erase_pic = cmd.hasOption("p");
			erase_graph = cmd.hasOption("g");
			erase_shad = cmd.hasOption("h");

			// -1 stands for an unset value and is clamped below; a non-numeric value throws
			// NumberFormatException and also ends in the usage text.
			int start = Integer.valueOf(cmd.getOptionValue("s", "-1"));
			int end = Integer.valueOf(cmd.getOptionValue("e", "-1"));

			if (start < 1) {
				start = 1;
			}
			if (end < 1 || end > doc.getNumberOfPages()) {
				end = doc.getNumberOfPages();
			}
			// remove pages outside the requested range
			List<PDPage> pagesToSkip = new ArrayList<PDPage>();
			// Pages are collected first and removed afterwards, because removing inside this loop
			// would shift both the indexes and getNumberOfPages. Example: with 5 pages, -s 2 and
			// -e 3, pages 1, 4 and 5 are removed.
			for (int i = 1; i <= doc.getNumberOfPages(); i++) {
				if (i < start || i > end)
					pagesToSkip.add(doc.getPage(i - 1));
			}
			for (PDPage page : pagesToSkip)
				doc.removePage(page);
			// parse PDF
			System.out.println("Parsing PDF....");
			for (PDPage page : doc.getPages())
				processPage(page, doc);
			// Store the PDF document
			String outputPath = 
					cmd.getOptionValue("o", FilenameUtils.getFullPath(file.getAbsolutePath()));
			// The default value is the input's directory, which does not end in .pdf, so leaving
			// out -o always leads to a name derived from the input path.
			if (!outputPath.endsWith(".pdf")) {
				// If argument for the output was not the file name 
				// but just the directory location, 
				// derive the output file name from the input file name.
				outputPath = cmd.getOptionValue("i");
				String suffix = null;
				int pos = 0;
				// The first erase leaves a _wo_ tag before the extension, and later erases insert
				// their letters right after an existing tag. Example: a.pdf with -k -c gives
				// a_wo_kc.pdf, and a_wo_k.pdf with -c gives a_wo_ck.pdf. The picture, graphic and
				// shading letters are i, p and s, which differ from their option letters.
				if (!outputPath.contains("_wo_")) {
					suffix = "_wo_";
					pos = outputPath.lastIndexOf(".");
				} else {
					suffix = "";
					pos = outputPath.lastIndexOf("_wo_") + 4;
				}
				if (erase_color) {
					suffix += "k";
				}
				if (erase_char) {
					suffix += "c";
				}
				if (erase_pic) {
					suffix += "i";
				}
				if (erase_graph) {
					suffix += "p";
				}
				if (erase_shad) {
					suffix += "s";
				}
				outputPath = outputPath.substring(0, pos) + suffix + outputPath.substring(pos, outputPath.length()); 
			}
			doc.save(outputPath);
			System.out.println("Finished");
		} catch (ParseException | NumberFormatException e) {
			// By the time a NumberFormatException is thrown the document is already loaded, so the
			// finally block still closes it.
			helpFormatter.printHelp("PDFcontentEraser", options, true);
		} finally {
			if (doc != null) {
				doc.close();
			}
		}

	}

	/**
	 * Replaces the page's content with one newly written stream holding the filtered tokens, then
	 * descends into the form XObjects in the page's resources, whose streams are stored apart from
	 * the page content.
	 */
	private static void processPage(PDPage page, PDDocument document) throws IOException {
		PDFStreamParser parser = new PDFStreamParser(page);
		parser.parse();
		List<Object> newTokens = eraseContents(parser, page.getResources());

		PDStream stream = new PDStream(document);
		try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
			ContentStreamWriter writer = new ContentStreamWriter(out);
			writer.writeTokens(newTokens);
		}

		page.setContents(stream);
		processResources(page.getResources());
	}

	private static void processResources(PDResources resources) throws IOException {
		// An image that cannot be decoded throws MissingImageReaderException and is skipped here
		// like any other non-form XObject, since only forms carry content streams to filter.
		Iterable<COSName> xObjectNames = resources.getXObjectNames();
		for (COSName xObjectName : xObjectNames) {
			PDXObject xObject = null;
			try {
				xObject = resources.getXObject(xObjectName);
			} catch (MissingImageReaderException e) {
				xObject = null;
			}
			if (xObject != null && xObject instanceof PDFormXObject) {
				processForm((PDFormXObject) xObject, resources);
			}
		}
	}

	/**
	 * Unlike a page, the form's existing stream is overwritten in place. Nested forms are reached
	 * only through resources the form holds itself.
	 */
	private static void processForm(PDFormXObject form, PDResources parentResources) throws IOException {
		PDFStreamParser parser = new PDFStreamParser(form);
		parser.parse();

		// A form without resources of its own uses those of the page or form that shows it.
		PDResources resources = form.getResources();
		List<Object> newTokens = eraseContents(parser, resources != null ? resources : parentResources);
		PDStream stream = form.getContentStream();
		try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE)) {
			ContentStreamWriter writer = new ContentStreamWriter(out);
			writer.writeTokens(newTokens);
		}

		if (resources != null) {
			processResources(resources);
		}
	}
	

	/**
	 * Operands precede their operator in the token list and are copied into newTokens as they are
	 * met. So when an operator is dropped, its operands are the last entries of newTokens and are
	 * popped off before the operator is skipped. Example: 1 0 0 rg first appends three numbers,
	 * then rg pops all three and is not added itself. The CMYK operators k and K take four
	 * operands, the RGB operators rg and RG take three, and the gray operators g and G take one.
	 */
	private static List<Object> eraseContents(PDFStreamParser parser, PDResources resources) throws IOException {
		List<Object> tokens = parser.getTokens();
		List<Object> newTokens = new ArrayList<Object>();

		// Dropped operators also take their preceding operands out of newTokens
		for (Object token : tokens) {
			if (token instanceof Operator) {
				String opname = ((Operator) token).getName();
				
				if (erase_color) {
					if ("k".equals(opname)) {
						newTokens.remove(newTokens.size() - 1);
						newTokens.remove(newTokens.size() - 1);
						newTokens.remove(newTokens.size() - 1);
						newTokens.remove(newTokens.size() - 1);
						continue;
					} else if ("rg".equals(opname)) {
						newTokens.remove(newTokens.size() - 1);
						newTokens.remove(newTokens.size() - 1);
						newTokens.remove(newTokens.size() - 1);
						continue;
					} else if ("g".equals(opname)) {
						newTokens.remove(newTokens.size() - 1);
						continue;
					} else if ("sc".equals(opname) || "scn".equals(opname) || "cs".equals(opname)) {
						// Their operand count varies, and scn may end with a pattern name.
						removeOperands(newTokens);
						continue;
					} else if ("K".equals(opname)) {
						newTokens.remove(newTokens.size() - 1);
						newTokens.remove(newTokens.size() - 1);
						newTokens.remove(newTokens.size() - 1);
						newTokens.remove(newTokens.size() - 1);
						continue;
					} else if ("RG".equals(opname)) {
						newTokens.remove(newTokens.size() - 1);
						newTokens.remove(newTokens.size() - 1);
						newTokens.remove(newTokens.size() - 1);
						continue;
					} else if ("G".equals(opname)) {
						newTokens.remove(newTokens.size() - 1);
						continue;
					} else if ("SC".equals(opname) || "SCN".equals(opname) || "CS".equals(opname)) {
						removeOperands(newTokens);
						continue;
					}
				}
				
				if (erase_char) {
					// Tj, TJ and ' each take one operand, a string or an array; " takes three:
					// word spacing, character spacing and the string.
					if ("TJ".equals(opname) || "Tj".equals(opname) || "'".equals(opname)) {
						newTokens.remove(newTokens.size() - 1);
						continue;
					} else if ("\"".equals(opname)) {
						newTokens.remove(newTokens.size() - 1);
						newTokens.remove(newTokens.size() - 1);
						newTokens.remove(newTokens.size() - 1);
						continue;
					}
				}
				
				if (erase_pic) {
					// image
					if ("Do".equals(opname)) {
						// The single operand of Do names the XObject. A form is kept because
						// processForm filters its content on its own, while an image or a name
						// that does not resolve is dropped together with its operand.
						Object obj = newTokens.get(newTokens.size() - 1);
						if (obj instanceof COSName) {
							COSName xobjectName = (COSName) obj;
							PDXObject xobject = null;
							try {
								xobject = resources.getXObject(xobjectName);
							} catch (MissingImageReaderException e) {
								xobject = null;
							}
							if (xobject == null || xobject instanceof PDImageXObject) {
								newTokens.remove(newTokens.size() - 1);
								continue;
							}
						}
					}
				}
				
				
				if (erase_shad) {
					// shading
					if ("sh".equals(opname)) {
						// sh takes one operand, the name of the shading resource.
						newTokens.remove(newTokens.size() - 1);
						continue;
					}
				}
				
				if (erase_graph) {
					// Path painting operators take no operands. Each is replaced by n, which ends the
					// path without painting it, so the path does not join the next clip.
					if ("s".equals(opname) || "S".equals(opname) || "b".equals(opname) || "b*".equals(opname)
							|| "B".equals(opname) || "B*".equals(opname) || "f".equals(opname) || "F".equals(opname)
							|| "f*".equals(opname)) {
						// The path construction operators before it are kept, so 0 0 10 10 re f
						// becomes 0 0 10 10 re n, which still defines the path but draws nothing.
						newTokens.add(Operator.getOperator("n"));
						continue;
					}
				}
			}

			// Each operand, and each operator that no enabled branch consumed, is appended in its
			// original order.
			newTokens.add(token);
		}

		return newTokens;
	}

	/** Removes every operand back to the previous operator from the end of newTokens. */
	private static void removeOperands(List<Object> newTokens) {
		// Example: 0.5 0.2 /P1 scn pops /P1, 0.2 and 0.5 and stops at the operator before them.
		// The empty check covers a color operator that comes first in the stream.
		while (!newTokens.isEmpty() && !(newTokens.get(newTokens.size() - 1) instanceof Operator)) {
			newTokens.remove(newTokens.size() - 1);
		}
	}
}
