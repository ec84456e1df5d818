/*
 * Rewrites a PDF so that text drawn with its fonts is redrawn with one replacement font, in
 * horizontal and vertical forms, and saves the result beside the input with "_UD" before the
 * extension. main first walks every page and nested form XObject to collect font base names and
 * maps each of them to the replacement fonts. Then, for each page, fontSelect gathers the resource
 * keys of those fonts, processPage strips the text those keys draw from the page and form content
 * streams, and an appended stream redraws the extracted characters at their recorded matrix and
 * color. The static lists are state shared between these passes: Deletefontkey must be filled
 * before processPage runs and is cleared after each page.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.ContentExtracter;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.CharacterData;
import jp.ac.calrito.fujiyoshi_lab.PDFcontentExtracter.Element.Element;

import org.apache.fontbox.ttf.TrueTypeCollection;
import org.apache.fontbox.ttf.TrueTypeFont;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.filter.MissingImageReaderException;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdfwriter.ContentStreamWriter;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.common.PDStream;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType0Font;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.util.Matrix;

public class PDFfontChanger {
	
	//消去対象フォントのリソースキーを入れる
	public static ArrayList<String> Deletefontkey=new ArrayList<String>();
	
	//置換対象フォントリストです
	public static ArrayList<String> AllFontlist=new ArrayList<>();
	/**
	 * Base names whose characters are erased and redrawn; main copies every entry of AllFontlist
	 * into it.
	 */
	public static ArrayList<String> DeleteSelectfont=new ArrayList<>();
	
	//置換先のフォントを格納する
	public static HashMap<String,HashMap<String,PDFont>> SelectFontlist
	=new HashMap<String,HashMap<String,PDFont>>();
	public static CharacterData ittoki=null;
	public static float xzahyo=0;
	public static float xsize=0;
	/**
	 * First font delivered by the collection; its name is used to fetch the same font again for
	 * loading.
	 */
	public static TrueTypeFont fontKyokasho=null;

	public PDFfontChanger() throws IOException {}

	public static void main(String[] args) throws IOException {
		
		PDDocument document = PDDocument.load(new File(args[0]));
		File file = new File(args[0]);
		// The extracted element lists are indexed by page in the same order as
		// document.getPages(), which the per-page loop relies on.
		ContentExtracter c = new ContentExtracter(file, 0, document.getNumberOfPages());
		List<List<Element>> pages = c.getPdfData();
		PDFont hfont;
		PDFont vfont;
		// Only the first font in the collection is kept, since processAllFonts visits every font
		// and the null check stops later ones from replacing it. A missing file falls back to
		// Arial; any other IOException leaves main. The collection stays open until the document
		// is saved, because the embedded font subsets are built from it during save.
		TrueTypeCollection collection = null;
		try{
			collection = new TrueTypeCollection(Files.newInputStream(Paths.get("C:/Windows/Fonts/UDDigiKyokashoN-R.ttc")));
			collection.processAllFonts(ttf-> {if(fontKyokasho==null)fontKyokasho = ttf;});
			hfont = PDType0Font.load(document, collection.getFontByName(fontKyokasho.getName()), true);    
			vfont = PDType0Font.loadVertical(document, collection.getFontByName(fontKyokasho.getName()), true);
		}catch(NoSuchFileException e) {
			//ファイルが存在しない時の処理
			hfont = PDType0Font.load(document, Files.newInputStream(Paths.get("C:/Windows/Fonts/Arial.ttf")), true);
			vfont = PDType0Font.loadVertical(document, Files.newInputStream(Paths.get("C:/Windows/Fonts/Arial.ttf")), true);
		}
        if (document.isEncrypted())
        {
        	//暗号化されているPDFは非対応
            System.err.println("Error: Encrypted documents are not supported.");
            System.exit(1);
        }
        
		//全ページのほぼ全フォントを洗い出す
		for (PDPage page : document.getPages()) {
			
			PDResources resources = page.getResources();
			fontResources(resources);
		}
		
		//全フォントの置換先として横書き・縦書きフォントを用意
		int num=AllFontlist.size();
		for(int n=0;n<num;n++) {
			String fontBaseName=AllFontlist.get(n);
			DeleteSelectfont.add(fontBaseName);
			SelectFontlist.put(fontBaseName, new HashMap<String,PDFont>());
			SelectFontlist.get(fontBaseName).put("true", vfont);
			SelectFontlist.get(fontBaseName).put("false", hfont);
			
			}
		
		// Index into the extracted pages, kept in step with the page iteration.
		int i=0;
		for (PDPage page : document.getPages()) {

			int misscount=0;
			//各ページの消去対象フォントを選定する
			PDResources resources = page.getResources();
			// Must run before processPage, since eraseContents reads the keys collected here.
			fontSelect(resources);
			
			//ページの内容から対象フォントの文字を消去する
			processPage(page,document);
			
			//テキスト挿入(対象フォントを選定)
			PDPageContentStream contentStream = new PDPageContentStream(
	                document,
	                page,
	                PDPageContentStream.AppendMode.APPEND,
	                true,
	                true
	                );
			List<Element> elements = pages.get(i);
			// The extracted text matrices are in the turned page's frame; turn them back.
			int rotation = page.getRotation();
			// Example: with rotation 90 on a 595 by 842 media box, the stream is rotated by 90
			// degrees and translated by (595, 0); with 180 it is translated by (595, 842).
			if(rotation != 0) {
				PDRectangle box = page.getMediaBox();
				contentStream.transform(Matrix.getRotateInstance(Math.toRadians(rotation),
						rotation == 90 || rotation == 180 ? box.getWidth() : 0, rotation == 180 || rotation == 270 ? box.getHeight() : 0));
			}
			// One text object per page; setText sets an absolute text matrix for each character,
			// so no positioning carries over between characters.
			contentStream.beginText();
			for(Element element:elements) {
				if(element instanceof CharacterData) {
					CharacterData cData=(CharacterData)element;
					if(!setText(cData,contentStream)) misscount++;
					
				}
			}
			contentStream.endText();
			contentStream.close();//テキスト挿入終了
			// Without this clear, keys from this page would also erase text on later pages whose
			// resources reuse the same key names.
			Deletefontkey.clear();
			if(misscount>0)System.out.println((i+1)+"ページ目に置き換えられない文字が"+misscount+"個あります");
			i++;
		}
		String s=args[0];
		int lastIndex=s.lastIndexOf(".");
		// Example: "in/doc.pdf" becomes "in/doc_UD.pdf"; a path with no dot gives lastIndex -1 and
		// substring throws.
		s=s.substring(0, lastIndex)+"_UD.pdf";
		document.save(s);
		document.close();
		if(collection != null) collection.close();
	}
	/*正規表現の最初のグループを抽出する(一致しなければ空文字)*/
	public static String extractMatchString(String regex, String target) {
	    // Example: regex "\\+(.+)$" on "ABCDEF+Gothic" returns "Gothic"; on a name without "+" it
	    // returns the empty string.
	    Pattern pattern = Pattern.compile(regex);
	    Matcher matcher = pattern.matcher(target);

	    if (matcher.find()) {
	        return matcher.group(1);
	    }
	    return "";
	}
	/**
     * ページにPDResourceからPDFフォームを取得し置換処理を行う
     *
     * @throws IOException If there is an error writing the data.
     */
    private static void processResources(PDResources resources) throws IOException
    {
        // A form without its own resources uses its page's, which are visited already.
        if (resources == null) return;
        // Visits only XObjects of this resource dictionary; nested forms are reached through
        // processForm calling back here.
        for (COSName name : resources.getXObjectNames())
        {
        	PDXObject xobject;
        	try {
        		xobject=resources.getXObject(name);
        	}catch(MissingImageReaderException e) {	
        		// An image that cannot be decoded becomes null and fails the instanceof test, so
        		// it is skipped rather than aborting the walk.
        		xobject=null;
        	}
            
            if (xobject instanceof PDFormXObject)
            {
                processForm((PDFormXObject) xobject);
            }
        }
    }
    /* フォント名を取得する */
    private static void fontResources(PDResources resources) throws IOException
    {
        if (resources == null) return;
        for (COSName name : resources.getXObjectNames())
        {
        	PDXObject xobject;
        	try {
        		xobject=resources.getXObject(name);
        	}catch(MissingImageReaderException e) {	
        		xobject=null;
        	}
        	if(xobject instanceof PDFormXObject) {
        		// Recursing first collects fonts used only inside forms as well as the page's own.
        		fontResources(((PDFormXObject)xobject).getResources());
        	}
        }
        for (COSName key : resources.getFontNames()) {
        	try {
        		PDFont font=resources.getFont(key);
        		try{
        			//ここから先フォントスクリーニング処理
        			String s=extractMatchString("\\+(.+)$", font.getName());
        			if(!AllFontlist.contains(s)) {
        				AllFontlist.add(s);
	        			SelectFontlist.put(s, new HashMap<String,PDFont>());
	        			// Only the orientation of the first font seen under a name is stored; main
	        			// later replaces both entries.
	        			if(font.isVertical()) {
	        				SelectFontlist.get(s).put("true", font);
	        			}
	        			else {
	        				SelectFontlist.get(s).put("false", font);
	        			}
        			}
        		}catch(IllegalStateException e) {
        			// Fallback path keys the entry by the full font name, tag included.
        			if(!(AllFontlist.contains(font.getName()))) {
        				AllFontlist.add(font.getName());
	        			SelectFontlist.put(font.getName(), new HashMap<String,PDFont>());
	        			if(font.isVertical()) {
	        				SelectFontlist.get(font.getName()).put("true", font);
	        			}
	        			else {
	        				SelectFontlist.get(font.getName()).put("false", font);
	        			}
        			}
        		}
        	}
        	catch(IOException e) {
        		// A font that fails to load is reported and skipped; the other fonts are still
        		// listed.
        		System.out.println(e);
        	}
        }
    }
    /**
     * このメソッドはページの現在のリソース辞書を処理します
     * 適切なメソッドへ振り分け処理
     *
     * @throws IOException If there is an error writing the data.
     */
    private static void processPage(PDPage page,PDDocument document) throws IOException
    {
        PDFStreamParser parser = new PDFStreamParser(page);
        parser.parse();
        // All tokens are parsed before rewriting, because the new list is built by editing its own
        // tail.
        List<Object> newTokens =eraseContents(parser);

        //ここで新しいコンテントストリームを書き込む
        PDStream stream = new PDStream(document);
        // The rewritten stream is Flate-compressed.
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE))
        {
            ContentStreamWriter writer = new ContentStreamWriter(out);
            writer.writeTokens(newTokens);
        }
        // Replaces all of the page's content streams with this single rewritten one.
        page.setContents(stream);
        
        // Forms are cleaned after the page itself; their text is not redrawn by processPage.
        processResources(page.getResources());
    }

    /**
     * このメソッドはフォームのリソース辞書を処理します
     *
     * @param form PDFormXObjectを取得する引数
     * @throws IOException If there is an error writing the data.
     */
    private static void processForm(PDFormXObject form) throws IOException
    {
        PDFStreamParser parser = new PDFStreamParser(form);
        parser.parse();
        List<Object> newTokens =eraseContents(parser);

        //コンテントストリームを変換分に改める
        PDStream stream = form.getContentStream();
        try (OutputStream out = stream.createOutputStream(COSName.FLATE_DECODE))
        {
            ContentStreamWriter writer = new ContentStreamWriter(out);
            writer.writeTokens(newTokens);
        }
        processResources(form.getResources());
    }
    
    /*PDFの要素Char文字を削除する（フォントの置き換え、テキストは後で挿入）*/
    private static List<Object> eraseContents(PDFStreamParser parser) throws IOException {
    	//解析結果保管用(PDFのコンテンツ)
        List<Object> tokens = parser.getTokens();
        List<Object> newTokens = new ArrayList<>();
        String name="";
        String fontName="";
        boolean check=false;
        for (Object token : tokens)
        {
        	//Deletefontkey内のフォントを使う場合はtrue
            
        	if (token instanceof COSName)
            {
                COSName cosName = (COSName)token;
                // Remembers the latest name operand, so when Tf arrives name holds its font key
                // (for "/F1 12 Tf", F1).
                name = cosName.getName();
            }
        	if (token instanceof Operator)
            {
                Operator op = (Operator)token;
                if("TF".equals(op.getName())||"Tf".equals(op.getName())) {
                	fontName=name;
                }
                // The check is redone at every operator, so erasure follows whichever font the
                // most recent Tf selected.
                for(int l=0;l<Deletefontkey.size();l++) {
                	if(Deletefontkey.get(l).equals(fontName)) {
                		check=true;
                	}
                }
                if(check) {
                	//対象フォントのテキスト表示は文字列ごと取り除く
                	if("TJ".equals(op.getName())||"Tj".equals(op.getName())) {
                		// Drops the string or array operand just added; with the operator skipped,
                		// "(abc) Tj" disappears entirely.
                		newTokens.remove(newTokens.size()-1);
                		continue;
                	}
                	if("'".equals(op.getName())||"\"".equals(op.getName())) {
                		// The string goes; the move to the next line stays as T*, and for " the
                		// word and character spacing before it stay as Tw and Tc.
                		newTokens.remove(newTokens.size()-1);
                		if("\"".equals(op.getName())) {
                			// For " the remaining operands are word spacing then character
                			// spacing; inserting Tw between them and Tc after gives "aw Tw ac Tc".
                			newTokens.add(newTokens.size()-1, Operator.getOperator("Tw"));
                			newTokens.add(Operator.getOperator("Tc"));
                		}
                		newTokens.add(Operator.getOperator("T*"));
                		continue;
                	}
                	// Non-text operators are kept, so positioning and graphics state stay intact;
                	// check is set again at the next operator if the font still matches.
                	check=false;
                }
            }
            newTokens.add(token);
        }
		return newTokens;
	}
    
    /*対象ページ内の消去対象フォントのキーを選定する*/
    private static void fontSelect(PDResources resources) throws IOException
    {
        if (resources == null) return;
    	//フォームXObject内のフォントも再帰的に選定する
        for (COSName name : resources.getXObjectNames())
        {
        	PDXObject xobject;
        	try {
        		xobject=resources.getXObject(name);
        	}catch(MissingImageReaderException e) {	
        		xobject=null;
        	}
        	if(xobject instanceof PDFormXObject) {
        		fontSelect(((PDFormXObject)xobject).getResources());
        	}
        }
        for (COSName key : resources.getFontNames()) {
        	String temp;
        	String FontName;
        	try {
        		PDFont font=resources.getFont(key);
        		FontName=font.getName();
        	}catch(IOException e) {FontName="";}
        	//リスト内検索(対象フォントの名前が存在するか)
        	for(int m=0;m<DeleteSelectfont.size();m++) {
        		// Matches when the full name ends with the base name, so "ABCDEF+Gothic" matches
        		// entry "Gothic".
        		if(FontName.matches(".*"+Pattern.quote(DeleteSelectfont.get(m)))) {
        			temp=key.toString();
        			String regex="\\{(.+)\\}";
        			// COSName.toString yields "COSName{F1}", from which the braces' content F1 is
        			// taken, matching the names eraseContents sees.
        			String s=extractMatchString(regex, temp);
        			Deletefontkey.add(s);
        		}
        	}
        }
    }
    
    /*テキスト挿入プログラム（置き換えられない文字ならfalse）*/
    private static boolean setText(CharacterData cData,PDPageContentStream contentStream) {
		boolean delete=false;
		//サブセットタグを判別し、フォント判定に使用
		String s=extractMatchString("\\+(.+)$", cData.getFontName());
		for(int m=0;m<DeleteSelectfont.size();m++) {
    		if(s.equals(DeleteSelectfont.get(m))) {
    			delete=true;
    		}
		}
		//フォントを設定
		if(cData.isVertical()&&delete) {
			try {
				// Font size 1, so the drawn glyph size comes entirely from the text matrix set
				// below.
				contentStream.setFont(SelectFontlist.get(s).get("true"),1);
			} catch (IOException e) {}
		}	
		else if(!cData.isVertical()&&delete){
			try {
				contentStream.setFont(SelectFontlist.get(s).get("false"),1);
			} catch (IOException e) {}
		}
		//テキストの座標と文字をセット
		if(delete) {
			try {
				// Sets an absolute matrix for this character, independent of the characters drawn
				// before it.
				contentStream.setTextMatrix(cData.getMatrix());
				contentStream.setNonStrokingColor(cData.getColor());
				// A character the font cannot encode throws here; it is skipped and counted by main.
				contentStream.showText(cData.getUnicode());
			}catch(IllegalArgumentException|IOException e) {
				// Returning false lets main count the character as not redrawn; a character whose
				// font is not selected returns true without being drawn.
				return false;
			}
		}
		return true;
	}
}
