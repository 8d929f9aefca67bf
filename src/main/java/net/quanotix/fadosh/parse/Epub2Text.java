/*
 * Extracts plain text from an EPUB archive in the order its package file lists the content
 * documents. main unzips the archive into a work directory, and getContentFile reads
 * META-INF/container.xml to find the package file. getContentXmlRefs collects its itemref idrefs,
 * getContentXmlList maps each idref to an item href beside the package file, and getAllContentText
 * concatenates getContentsText for each. getContentsText writes ruby as ｜base《reading》 and ends
 * each document with ↵ and a newline. All XML is opened through getXMLStreamReader with external
 * entities turned off.
 */
package net.quanotix.fadosh.parse;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.quanotix.fadosh.javax.xml.stream.XMLInputFactory;
import net.quanotix.fadosh.javax.xml.stream.XMLStreamConstants;
import net.quanotix.fadosh.javax.xml.stream.XMLStreamException;
import net.quanotix.fadosh.javax.xml.stream.XMLStreamReader;

public class Epub2Text {

    /**
     * find() is used, so any local name containing H or h followed by 1–6 counts as a heading.
     */
    Pattern htmlHeader = Pattern.compile("[Hh][1-6]");

    private XMLStreamReader getXMLStreamReader(File xmlfile) throws FileNotFoundException, XMLStreamException{
        XMLInputFactory factory=  XMLInputFactory.newInstance();
        // 外部エンティティは読み込まない
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        BufferedInputStream stream=new BufferedInputStream(new FileInputStream(xmlfile));
        return factory.createXMLStreamReader(stream);
    }

    public String getAllContentText(List<File> xmlList,File parent) throws FileNotFoundException, XMLStreamException{
        StringBuilder sb = new StringBuilder();
        for(File xmlfile:xmlList) {
            sb.append(getContentsText(xmlfile));
        }
        return sb.toString();
    }


    /**
     * Keeps text only after body starts. Each text event is trimmed and dropped if empty, so
     * adjacent text joins with no space between.
     */
    public String getContentsText(File xmlfile) throws FileNotFoundException, XMLStreamException{

        StringBuilder sb = new StringBuilder();
        XMLStreamReader reader=getXMLStreamReader(xmlfile);
        System.out.println("read:" + xmlfile);
        boolean inbody=false;
        boolean hasHidden=false;

        while(reader.hasNext()){
            int eventType = reader.next();
            switch(eventType){
                case XMLStreamConstants.START_ELEMENT: {
                    String part= reader.getName().getLocalPart();
                    // ruby start writes ｜ and rt wraps the reading in 《》, giving ｜base《reading》,
                    // the form AozoraParcer's first ruby pattern reads.
                    if(part.equals("ruby")) sb.append("｜");
                    if(part.equals("rt")) sb.append("《");
                    // Text is suppressed until the rp end resets hasHidden.
                    if(part.equals("rp")) hasHidden=true;
                    if(part.equals("body")) inbody=true;
                    Matcher m = htmlHeader.matcher(part);
                    // A heading gets one newline before it and two after it.
                    if(m.find()) sb.append("\n");
                    break;
                }
                case XMLStreamConstants.CHARACTERS: {
                    if(inbody&&reader.hasText()) {
                        String text=reader.getText().trim();
                        if(!(text.equals(""))) {
                            if(!hasHidden) sb.append(text);
                        }
                    }
                    break;
                }
                case XMLStreamConstants.END_ELEMENT: {
                    if(!reader.getName().getLocalPart().equals("body")) {
                        String part = reader.getName().getLocalPart();
                        if(part.equals("rt")) sb.append("》");
                        if(part.equals("p")||part.equals("div")) sb.append("\n");
                        if(part.equals("rp")) hasHidden=false;
                        Matcher m = htmlHeader.matcher(part);
                        if(m.find()) sb.append("\n\n");
                        break;
                    } else {
                        // The body end finishes the document at once: ↵ and a newline are appended
                        // and the rest of the file is not read.
                        sb.append("↵\n");
                        return sb.toString();
                    }
                }
            }
        }
        reader.close();
        // Reached only when the file ends without a body end event; the same ↵ ending is added.
        sb.append("↵\n");
        return sb.toString();
    }

    /**
     * Writes each entry under workdir, creating parent directories first, and copies file data
     * through a 1 MiB buffer.
     */
    public void unzip(File path,File workdir) throws IOException{
        ZipInputStream zis = new ZipInputStream(new FileInputStream(path));
        for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
            File destDir = new File(workdir, ze.getName());
            // 展開先ディレクトリの外を指すエントリは飛ばす
            if (!destDir.getCanonicalPath().startsWith(workdir.getCanonicalPath() + File.separator)) {
                zis.closeEntry();
                continue;
            }
            if (!ze.isDirectory()) {
                File parent = destDir.getParentFile();
                if (parent != null) {
                    parent.mkdirs();
                }
                FileOutputStream out = new FileOutputStream(destDir);
                byte[] buf = new byte[1024*1024];
                while(true) {
                    int size = zis.read(buf);
                    if (size == -1) break;
                    out.write(buf, 0, size);
                }
                out.close();
            } else {
                destDir.mkdirs();
            }
            zis.closeEntry();
        }
        zis.close();
    }

    /**
     * Returns the value of the first attribute whose local name matches, or null if none does; the
     * reader must be on a START_ELEMENT.
     */
    private String getAttVar(XMLStreamReader reader,String attName) {
        String attributeValue=null;
        for(int i=0;i<reader.getAttributeCount();i++){
            if(reader.getAttributeLocalName(i).equals(attName)){
                attributeValue=reader.getAttributeValue(i);
                break;
            }
        }
        return attributeValue;
    }

    public File getContentFile(File workdir) throws FileNotFoundException,XMLStreamException {

        // The leading slash still resolves under workdir, because File(parent, child) joins the
        // two paths.
        XMLStreamReader reader = getXMLStreamReader(new File(workdir,"/META-INF/container.xml"));

        // The current event is checked before next is called, so the first event is checked too.
        // The first rootfile's full-path is returned, or null if there is none.
        while(reader.hasNext()){

            int eventType = reader.getEventType();
            switch(eventType){
                case XMLStreamConstants.START_ELEMENT: {

                    if(reader.getName().getLocalPart().equals("rootfile")){
                        return new File(workdir,getAttVar(reader,"full-path"));
                    }

                    break;
                }

                case XMLStreamConstants.END_ELEMENT: {

                    break;
                }
            }
            reader.next();
        }
        reader.close();
        return null;
    }

    /**
     * Returns the idref of every itemref in document order; an itemref without idref adds null.
     */
    public List<String> getContentXmlRefs(File contentFile) throws FileNotFoundException,XMLStreamException {

        XMLStreamReader reader = getXMLStreamReader(contentFile);
        List<String> li = new ArrayList<>();

        while(reader.hasNext()){

            int eventType = reader.getEventType();
            switch(eventType){
                case XMLStreamConstants.START_ELEMENT: {

                    if(reader.getName().getLocalPart().equals("itemref")){
                        li.add(getAttVar(reader,"idref"));
                    }

                    break;
                }

                case XMLStreamConstants.END_ELEMENT: {

                    break;
                }
            }
            reader.next();
        }
        reader.close();
        return li;
    }

    /**
     * For each id the package file is parsed again from the start until the item with that id
     * turns up, and its href is resolved against the package file's directory. An id with no item
     * adds nothing, so the result can be shorter than itemIDlist.
     */
    public List<File> getContentXmlList(List<String> itemIDlist,File contentFile) throws FileNotFoundException,XMLStreamException {

        List<File> li = new ArrayList<>();
        ids: for(String hasID:itemIDlist) {
            XMLStreamReader reader = getXMLStreamReader(contentFile);
            while (reader.hasNext()) {
                int eventType = reader.getEventType();
                switch (eventType) {
                    case XMLStreamConstants.START_ELEMENT: {
                        if (reader.getName().getLocalPart().equals("item")) {
                            String id = getAttVar(reader,"id");
                            String href = getAttVar(reader,"href");
                            if(hasID.equals(id)) {
                                li.add(new File(contentFile.getParentFile(),href));
                                // Moves to the next id without reading the rest of the file.
                                continue ids;
                            }
                        }
                    }
                }
                reader.next();
            }
            reader.close();
        }
        return li;
    }

    public static void main(String[] args) throws FileNotFoundException, XMLStreamException{
        Epub2Text e2t = new Epub2Text();

        File workdir = new File("/tmp");
        try {
            // Extracts into /tmp. If unzip fails, a message is printed and nothing else runs.
            e2t.unzip(new File(args[0]),workdir);
        } catch (IOException e){
            System.err.println("ファイル取得失敗");
            return;
        }
        File contentOpf = e2t.getContentFile(workdir);
        List<String> idList = e2t.getContentXmlRefs(contentOpf);
        List<File> xmlList = e2t.getContentXmlList(idList,contentOpf);
        System.out.print(e2t.getAllContentText(xmlList,contentOpf));
    }
}
