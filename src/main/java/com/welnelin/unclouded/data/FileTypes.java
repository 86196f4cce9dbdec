/*
 * Assigns each file an integer type code, and turns codes into a label string, an icon drawable id
 * and, for opening, a MIME type. getFileType walks a fixed chain: an exact folder MIME, then MIME
 * prefixes, then filename suffix lists, then exact MIME lists, then name patterns, ending in
 * typeOther. The label, icon, suffix and MIME lookup tables are built on the first call that needs
 * them and kept in static fields shared by every caller. getMimeType reads entry.fileType, so its
 * video override depends on that field already holding the classified code.
 */
package com.welnelin.unclouded.data;

import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.webkit.MimeTypeMap;

import com.welnelin.unclouded.R;
import com.welnelin.unclouded.ui.App;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class FileTypes {

    /**
     * Type codes run from 0 to 20; the SparseArray tables below iterate by these values, so
     * renumbering them changes which list wins a shared suffix.
     */
    public static int typeImage = 0;
    public static int typeVideo = 1;
    public static int typeAudio = 2;
    public static int typeArchive = 3;
    public static int typeText = 4;
    public static int typeOther = 5;
    public static int typeFolder = 6;
    public static int typeDocument = 7;
    public static int typeEbook = 8;
    public static int typeApplication = 9;
    public static int typeArtwork = 10;
    public static int typeVirtualMachine = 11;
    public static int typeHacking = 12;
    public static int typeDevelopment = 13;
    public static int typeSourceCode = 14;
    public static int typeSpreadsheet = 15;
    public static int typeWordDoc = 16;
    public static int typePresentation = 17;
    public static int typeForm = 18;
    public static int typePdf = 19;
    public static int typeGoogleFusion = 20;
    /**
     * Each of these four tables stays null until the first call of the method that reads it, and
     * once filled it is reused for the rest of the process.
     */
    private static SparseArray<Integer> typeLabels;
    private static SparseIntArray typeIcons;
    private static SparseArray<String[]> extensionsByType;
    /**
     * Being a HashMap, this table is iterated in no fixed order, unlike the SparseArray tables,
     * which iterate by ascending key.
     */
    private static Map<Integer, String[]> mimeTypesByType;

    // All types except folder
    public static int[] categories = new int[]{typeImage, typeVideo, typeAudio, typeArchive, typeText,
            typeOther, typeDocument, typeEbook, typeApplication, typeArtwork, typeVirtualMachine,
            typeHacking, typeDevelopment, typeSourceCode, typeSpreadsheet, typeWordDoc, typePresentation,
            typeForm, typePdf, typeGoogleFusion};

    /**
     * Maps a type code to its string resource id and resolves that id through App.context, so the
     * context must be set before the first call.
     */
    public static CharSequence getTypeLabel(int type) {

        if (typeLabels == null) {
            // The capacity of 6 is only a starting size; SparseArray grows to hold all 21 entries
            // put below.
            typeLabels = new SparseArray<>(6);
            typeLabels.put(typeImage, R.string.file_type_image);
            typeLabels.put(typeVideo, R.string.file_type_video);
            typeLabels.put(typeAudio, R.string.file_type_audio);
            typeLabels.put(typeArchive, R.string.file_type_archive);
            typeLabels.put(typeText, R.string.file_type_text);
            typeLabels.put(typeOther, R.string.file_type_other);
            typeLabels.put(typeFolder, R.string.file_type_folder);
            typeLabels.put(typeDocument, R.string.file_type_document);
            typeLabels.put(typeEbook, R.string.file_type_ebook);
            typeLabels.put(typeApplication, R.string.file_type_application);
            typeLabels.put(typeArtwork, R.string.file_type_artwork);
            typeLabels.put(typeVirtualMachine, R.string.file_type_virtual_machine);
            typeLabels.put(typeHacking, R.string.file_type_hacking);
            typeLabels.put(typeDevelopment, R.string.file_type_development);
            typeLabels.put(typeSourceCode, R.string.file_type_source_code);
            typeLabels.put(typeSpreadsheet, R.string.file_type_spreadsheet);
            typeLabels.put(typeWordDoc, R.string.file_type_word_doc);
            typeLabels.put(typePresentation, R.string.file_type_presentation);
            typeLabels.put(typeForm, R.string.file_type_form);
            typeLabels.put(typePdf, R.string.file_type_pdf);
            typeLabels.put(typeGoogleFusion, R.string.file_type_google_fusion);
        }

        return App.context.getString(typeLabels.get(type));
    }

    /**
     * Returns a drawable resource id; SparseIntArray.get yields 0 for a code that has no entry, so
     * an unknown code gives 0 instead of an icon.
     */
    public static int getTypeIcon(int type) {
        if (typeIcons == null) {
            typeIcons = new SparseIntArray();
            typeIcons.put(typeImage, R.drawable.ic_photo_icon);
            typeIcons.put(typeVideo, R.drawable.ic_video);
            typeIcons.put(typeAudio, R.drawable.ic_audio);
            typeIcons.put(typeArchive, R.drawable.ic_archive_file);
            typeIcons.put(typeText, R.drawable.ic_text_file);
            typeIcons.put(typeOther, R.drawable.ic_document_25);
            typeIcons.put(typeEbook, R.drawable.ic_open_book);
            typeIcons.put(typeDocument, R.drawable.ic_document);
            typeIcons.put(typeApplication, R.drawable.ic_application);
            typeIcons.put(typeFolder, R.drawable.ic_folder);
            typeIcons.put(typeArtwork, R.drawable.ic_artwork);
            typeIcons.put(typeVirtualMachine, R.drawable.ic_virtual_machine);
            typeIcons.put(typeHacking, R.drawable.ic_root);
            typeIcons.put(typeDevelopment, R.drawable.ic_development);
            typeIcons.put(typeSourceCode, R.drawable.ic_source_code);
            typeIcons.put(typeSpreadsheet, R.drawable.ic_spreadsheet);
            typeIcons.put(typeWordDoc, R.drawable.ic_word);
            typeIcons.put(typePresentation, R.drawable.ic_powerpoint);
            typeIcons.put(typeForm, R.drawable.ic_form);
            typeIcons.put(typePdf, R.drawable.ic_pdf);
            typeIcons.put(typeGoogleFusion, R.drawable.ic_fusion_tables);
        }
        return typeIcons.get(type);
    }

    /**
     * Requires a non-null entry.name, while mimeType may be null. Each step returns on its first
     * hit, so earlier steps override later ones: "clip.bin" with MIME "video/mp4" is video, not
     * application, and "report" with MIME "application/pdf" misses every suffix and is then found
     * in the PDF MIME list.
     */
    public static int getFileType(FileEntry entry, String mimeType) {
        // The comparison is exact and case-sensitive, so only the literal "folder" yields
        // typeFolder.
        if ("folder".equals(mimeType)) {
            return typeFolder;
        }

        // Each prefix is checked on the MIME lower-cased with Locale.US, so "Video/MP4" counts as
        // video; a null MIME skips all four checks and classification rests on the name.
        if (mimeType != null) {
            if (mimeType.toLowerCase(Locale.US).startsWith("video")) {
                return typeVideo;
            }
            // A name ending in ".psd" is let through here; the suffix step then finds ".psd" in
            // designExtensions and returns typeArtwork.
            if (mimeType.toLowerCase(Locale.US).startsWith("image") && !entry.name.endsWith(".psd")) {
                return typeImage;
            }
            if (mimeType.toLowerCase(Locale.US).startsWith("text")) {
                return typeText;
            }
            if (mimeType.toLowerCase(Locale.US).startsWith("audio")) {
                return typeAudio;
            }
        }

        if (extensionsByType == null) {
            extensionsByType = new SparseArray<>();
            extensionsByType.put(typeAudio, audioExtensions);
            extensionsByType.put(typeDocument, documentExtensions);
            extensionsByType.put(typeEbook, ebookExtensions);
            extensionsByType.put(typeImage, imageExtensions);
            extensionsByType.put(typeText, textExtensions);
            extensionsByType.put(typeVideo, videoExtensions);
            extensionsByType.put(typeArchive, archiveExtensions);
            extensionsByType.put(typeApplication, executableExtensions);
            extensionsByType.put(typeArtwork, designExtensions);
            extensionsByType.put(typeVirtualMachine, virtualMachineExtensions);
            extensionsByType.put(typeHacking, diskImageExtensions);
            extensionsByType.put(typeDevelopment, developmentExtensions);
            extensionsByType.put(typeSourceCode, sourceCodeExtensions);
            extensionsByType.put(typeSpreadsheet, spreadsheetExtensions);
            extensionsByType.put(typePresentation, presentationExtensions);
            extensionsByType.put(typeWordDoc, wordExtensions);
            extensionsByType.put(typePdf, pdfExtensions);
        }

        // Keys come out in ascending order, so a suffix listed under several types resolves to the
        // lowest code: "a.tiff" is image (0) rather than artwork (10), "run.sh" is application (9)
        // rather than source code (14), and "data.csv" is text (4) rather than document (7).
        for (int i = 0; i < extensionsByType.size(); i++) {
            int type = extensionsByType.keyAt(i);
            String[] extensions = extensionsByType.get(type);
            // This is a plain suffix test on the whole name, so "backup.tar.gz" matches ".gz" and
            // becomes an archive.
            if (endsWithAnyExtension(entry.name, extensions)) {
                return type;
            }
        }

        if (mimeTypesByType == null) {
            mimeTypesByType = new HashMap<>();
            mimeTypesByType.put(typeImage, imageMimeTypes);
            mimeTypesByType.put(typeVideo, videoMimeTypes);
            mimeTypesByType.put(typeAudio, audioMimeTypes);
            mimeTypesByType.put(typeArchive, archiveMimeTypes);
            mimeTypesByType.put(typeText, textMimeTypes);
            mimeTypesByType.put(typeSpreadsheet, spreadsheetMimeTypes);
            mimeTypesByType.put(typePresentation, presentationMimeTypes);
            mimeTypesByType.put(typeWordDoc, wordMimeTypes);
            mimeTypesByType.put(typeForm, formMimeTypes);
            mimeTypesByType.put(typePdf, pdfMimeTypes);
            mimeTypesByType.put(typeArtwork, drawingMimeTypes);
            mimeTypesByType.put(typeGoogleFusion, fusionTableMimeTypes);
            mimeTypesByType.put(typeSourceCode, scriptMimeTypes);
            mimeTypesByType.put(typeOther, new String[]{});
        }

        // Matching is exact apart from case, and a null MIME equals no entry, so it passes
        // through; typeOther's empty list never matches. The HashMap order does not change the
        // result only because no MIME string appears in more than one list.
        for (Integer type : mimeTypesByType.keySet()) {
            if (containsIgnoreCase(mimeType, mimeTypesByType.get(type)))
                return type;
        }

        // String.matches must match the whole name, so each pattern starts and ends with ".*" to
        // find its text anywhere, and the bracketed pairs make each letter match either case.
        // These run last, so a matching name that also has a known suffix keeps that suffix's
        // type.
        for (String pattern : hackingPatterns) {
            if (entry.name.matches(pattern)) {
                return typeHacking;
            }
        }

        // Reached when no step matched, for example a name with no known suffix and a null MIME.
        return typeOther;
    }

    /**
     * The name is lower-cased with Locale.US before each comparison and the lists hold lower-case
     * suffixes, so "IMG.JPG" matches ".jpg"; an empty list returns false.
     */
    private static boolean endsWithAnyExtension(String name, String[] extensions) {
        boolean processed = false;
        for (String e : extensions) {
            if (name.toLowerCase(Locale.US).endsWith(e)) {
                processed = true;
                break;
            }
        }

        return processed;
    }

    /**
     * An empty list returns false, and a null string returns false because equalsIgnoreCase(null)
     * is false.
     */
    private static boolean containsIgnoreCase(String string, String[] list) {
        boolean found = false;
        for (String e : list) {
            if (e.equalsIgnoreCase(string)) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * The suffix lists below are read only through extensionsByType; where lists share a suffix
     * the lower type code wins, so ".m" here is taken by textExtensions and ".sh" by
     * executableExtensions.
     */
    static final String[] sourceCodeExtensions = new String[]{
            ".applescript",
            ".c",
            ".cc",
            ".cpp",
            ".cs",
            ".css",
            ".h",
            ".hpp",
            ".htm",
            ".html",
            ".java",
            ".js",
            ".json",
            ".lua",
            ".m",
            ".php",
            ".phtml",
            ".pl",
            ".py",
            ".rb",
            ".sh",
            ".shtml",
            ".sql",
            ".xhtml",
            ".xml"
    };
    static final String[] textExtensions = new String[]{".as", ".as3", ".clisp", ".coffee", ".csv", ".cxx",
            ".def", ".diff", ".erl", ".fountain", ".ft", ".hxx", ".inc", ".ini", ".less", ".log",
            ".m", ".markdown", ".mat", ".md", ".mdown", ".mkdn", ".mm", ".mustache", ".mxml",
            ".patch", ".plist", ".properties", ".sass", ".scss", ".tab", ".taskpaper", ".tex",
            ".text", ".tmpl", ".tsv", ".txt", ".url", ".vb", ".yaml", ".yml"};
    /**
     * Shares ".txt", ".csv", ".tab" and ".tsv" with textExtensions, which wins, and takes ".xltx",
     * ".dotx", ".pot" and similar entries away from the spreadsheet, word and presentation lists,
     * whose codes are higher.
     */
    static final String[] documentExtensions = new String[]{".csv", ".dochtml", ".docxml", ".dot",
            ".dothtml", ".dotm", ".dotx", ".eps", ".fdf", ".key", ".kth", ".mpd", ".mpp", ".mpt",
            ".mpx", ".nmbtemplate", ".odc", ".odg", ".odp", ".ods", ".pdfxml", ".pot", ".pothtml",
            ".potm", ".potx", ".ppa", ".ppam", ".ppthtml", ".pptxml", ".prn", ".ps", ".pwz", ".rtf",
            ".tab", ".template", ".tsv", ".txt", ".vdx", ".vsd", ".vss", ".vst", ".vsx", ".vtx",
            ".wbk", ".wiz", ".wpd", ".wps", ".xdf", ".xdp", ".xlam", ".xll", ".xlr", ".xltm",
            ".xltx", ".xp"};
    /**
     * Image suffixes win every overlap, as typeImage has the lowest code, 0.
     */
    static final String[] imageExtensions = new String[]{".bmp", ".cr2", ".gif", ".ico", ".ithmb",
            ".jpeg", ".jpg", ".nef", ".png", ".raw", ".tif", ".tiff", ".wbmp", ".webp"};
    static final String[] videoExtensions = new String[]{"3g2", ".3gp", ".3gpp", ".3gpp2", ".asf",
            ".avi", ".dv", ".dvi", ".flv", ".m2t", ".m4v", ".mkv", ".mov", ".mp4", ".mpeg", ".mpg",
            ".mts", ".ogv", ".ogx", ".rm", ".rmvb", ".ts", ".vob", ".webm", ".wmv"};
    static final String[] audioExtensions = new String[]{".aac", ".aif", ".aifc", ".aiff", ".au",
            ".flac", ".m4a", ".m4b", ".m4p", ".m4r", ".mid", ".mp3", ".oga", ".ogg", ".opus",
            ".ra", ".ram", ".spx", ".wav", ".wma"};
    static final String[] ebookExtensions = new String[]{".acsm", ".aeh", ".azw", ".cb7", ".cba",
            ".cbr", ".cbt", ".cbz", ".ceb", ".chm", ".epub", ".fb2", ".ibooks", ".kf8", ".lit",
            ".lrf", ".lrx", ".mobi", ".opf", ".oxps", ".pdg", ".prc", ".tebr", ".tr2", ".tr3",
            ".xeb", ".xps"};
    static final String[] archiveExtensions = new String[]{".dmg", ".iso", ".cab", ".s7z", ".zip",
            ".zipx", ".gzip", ".tar", ".bz", ".gz", ".lz", ".lzma", ".bz2", ".7z", ".rar", ".zip", ".jar"};
    /**
     * Holds ".sh" and ".vb", which also appear in the source-code and text lists; ".vb" resolves
     * to text (4) and ".sh" stays here (9).
     */
    static final String[] executableExtensions = new String[]{".obb", ".action", ".apk", ".app",
            ".bat", ".bin", ".cmd", ".com", ".command", ".cpl", ".csh", ".exe", ".gadget", ".inf1",
            ".ins", ".inx", ".ipa", ".isu", ".job", ".jse", ".ksh", ".lnk", ".msc", ".msi", ".msp",
            ".mst", ".osx", ".out", ".paf", ".pif", ".prg", ".ps1", ".reg", ".rgs", ".run", ".sct",
            ".sh", ".shb", ".shs", ".u3p", ".vb", ".vbe", ".vbs", ".vbscript", ".workflow", ".ws",
            ".wsf"};
    /**
     * ".tif" and ".tiff" are also image suffixes and ".eps" a document suffix, so names with those
     * endings never reach typeArtwork by suffix.
     */
    static final String[] designExtensions = new String[]{".psd", ".ai", ".eps", ".xcf", ".tiff",
            ".tif", ".cdr", ".svg", ".sketch", ".ttf", ".tga"};
    static final String[] virtualMachineExtensions = new String[]{".vfd", ".vhd", ".vud", ".vmc",
            ".vsv", ".vmdk", ".dsk", ".nvram", ".vmem", ".vmsd", ".vmsn", ".vmss", ".std", ".vmtm",
            ".vmx", ".vmxf", ".ova", ".vdi", ".ovf", ".vbox", ".vdi", ".vhd", ".hdd", ".pvs", ".sav"
    };
    static final String[] diskImageExtensions = new String[]{".img"};
    static final String[] developmentExtensions = new String[]{".class", ".o", ".ipch", ".sdf",
            ".pack", ".index", ".ap_", ".pdb", ".lib", ".dex", ".smali", ".dll", ".so", ".ilk", ".idb"
    };
    static final String[] spreadsheetExtensions = new String[]{".xlsx", ".xls", ".xlsm", ".xltx",
            ".xltm", ".xlsb", ".xlam", ".numbers"};
    static final String[] wordExtensions = new String[]{".docx", ".doc", ".docm", ".dotx", ".dotm", ".pages", ".odt"};
    static final String[] presentationExtensions = new String[]{".pptx", ".ppt", ".pot", ".pps", ".ppa", ".ppsx", ".keynote"};
    static final String[] pdfExtensions = new String[]{".pdf"};

    /**
     * The MIME lists are read only after the prefix and suffix steps, through mimeTypesByType, and
     * compared whole, ignoring case.
     */
    static final String[] archiveMimeTypes = new String[]{"application/zip", "application/gzip",
            "application/x-tar", "application/x-bzip2", "application/x-7z-compressed",
            "application/vnd.android.package-archive", "application/x-apple-diskimage",
            "application/x-rar-compressed",
            "application/x-gtar"};

    static final String[] audioMimeTypes = new String[]{"audio/mp3", "audio/wav", "audio/ogg",
            "audio/mp3", "audio/vorbis", "audio/basic", "audio/L24", "audio/mp4", "audio/mpeg",
            "audio/opus", "audio/vnd.rn-realaudio", "audio/vnd.wave", "audio/webm",
            "application/vnd.google-apps.audio"};

    static final String[] imageMimeTypes = new String[]{"image/gif", "image/jpeg", "image/jpg",
            "image/pjpeg", "image/png", "image/svg+xml", "application/vnd.google-apps.photo"};

    static final String[] textMimeTypes = new String[]{"text/plain", "text/xml", "text/cmd",
            "text/css",
            "text/csv", "text/html", "text/javascript", "text/vcard", "text/vnd.abc"
    };
    static final String[] videoMimeTypes = new String[]{"video/mpeg", "video/mp4", "video/ogg",
            "video/quicktime", "video/webm", "video/x-matroska", "video/x-ms-wmv", "video/x-flv",
            "application/vnd.google-apps.video", "video/3g2", "video/3gp",
            "video/3gpp", "video/3gpp2", "video/asf", "video/avi",
            "video/dv", "video/dvi", "video/flv", "video/m2t",
            "video/m4v", "video/mkv", "video/mov", "video/mp4",
            "video/mpeg", "video/mpg", "video/mts", "video/ogv",
            "video/ogx", "video/rm", "video/rmvb", "video/ts",
            "video/vob", "video/webm", "video/wmv"
    };
    static final String[] spreadsheetMimeTypes = new String[]{"application/vnd.google-apps.spreadsheet"};
    static final String[] wordMimeTypes = new String[]{"application/vnd.google-apps.document"};
    static final String[] presentationMimeTypes = new String[]{"application/vnd.google-apps.presentation"};
    static final String[] formMimeTypes = new String[]{"application/vnd.google-apps.form"};
    static final String[] pdfMimeTypes = new String[]{"application/pdf"};
    static final String[] drawingMimeTypes = new String[]{"application/vnd.google-apps.drawing"};
    static final String[] fusionTableMimeTypes = new String[]{"application/vnd.google-apps.fusiontable"};
    static final String[] scriptMimeTypes = new String[]{"application/vnd.google-apps.script"};

    private static final String[] hackingPatterns = new String[]{".*[fF][rR][aA][nN][cC][oO].*[kK][eE][Rr][nN][Ee][lL].*",
            ".*[tT][wW][rR][pP].*", ".*[tT]\\.[wW]\\.[rR]\\.[pP].*", ".*[cC][lL][oO][cC][kK][wW][oO][rR][kK][mM][oO][dD].*",
            ".*[pP][hH][iI][lL][zZ].*[tT][oO][uU][cC][hH].*"};

    /**
     * Derives a MIME type for opening the file, and never returns null or empty. For example,
     * "clip.MP4" gives the text after the last dot in lower case, "mp4", which is looked up in the
     * platform table.
     */
    public static String getMimeType(FileEntry entry) {
        String mimeType = null;
        int index = entry.name.lastIndexOf('.');
        String extension = index != -1 ? entry.name.substring(index + 1).toLowerCase(Locale.US) : null;

        if (!TextUtils.isEmpty(extension)) {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        if (entry.fileType == typeVideo) {
            mimeType = "video/*";
        }

        return TextUtils.isEmpty(mimeType) ? "*/*" : mimeType;
    }

}
