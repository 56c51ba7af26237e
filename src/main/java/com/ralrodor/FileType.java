/*
 * Describes each kind of file the app handles with a stored key, a label string resource, a MIME
 * type and a selectable flag. fromMimeType maps a MIME string back to a constant. getLabels and
 * fromGroup read the same scope arrays, so a position picked in a label list from getLabels turns
 * back into the matching constant when passed to fromGroup with the same scope.
 */
package com.ralrodor;

import android.content.Context;

import com.dorratia.R;

enum FileType {
	eAuto("auto", R.string.myfolder_type_detect, "", true),  
	eDirectory("directory", R.string.myfolder_type_directory, "text/xml", true),
	eWordFolder("folder", R.string.myfolder_type_folder, "text/xml", true),
	eText("txt", R.string.myfolder_type_text, "text/plain", true),
	eHtml("html", R.string.myfolder_type_html, "text/html", true),
	eWord("doc", R.string.myfolder_type_word, "application/msword", true),

	eDocx("docx", R.string.myfolder_type_docx, 
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document", true),
	eExcel("xls", R.string.myfolder_type_excel, "application/vnd.ms-excel", true),
	eXlsx("xlsx", R.string.myfolder_type_xlsx, 
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", true),
	ePowerpoint("ppt", R.string.myfolder_type_ppt, "application/vnd.ms-powerpoint", true),
	ePDF("pdf", R.string.myfolder_type_pdf, "application/pdf", true),
	eWordBook("word book", R.string.myfolder_type_wordbook, "text/plain", true),
	eURL("url", R.string.myfolder_type_url, "", false),
	eGoogleDrive("drive", R.string.myfolder_type_googledrive, "", true),
	eRtf("rtf", R.string.myfolder_type_rtf, "application/rtf", true),
	eImage("image", R.string.myfolder_type_image, "image/*", true),
	eVideo("video", R.string.myfolder_type_video, "video/*", true),
	eAudio("audio", R.string.myfolder_type_audio, "audio/x-wav", true);

	enum FileTypeScope {
		eAll,
		eNew,
		eWord
	}

	/**
	 * Order here fixes list positions for the eNew scope: position 0 is eHtml and position 5 is
	 * eDirectory, in both getLabels and fromGroup.
	 */
	private static final FileType[] NEW_TYPES =
		{ eHtml, FileType.eText, FileType.eDocx, FileType.eWordBook, eWordFolder, eDirectory};
	private static final FileType[] WORD_TYPES =
		{ eWordBook, eWordFolder };

	String key;
	String mimeType;
	boolean selectable;
	int labelResId;

	FileType(String key, int resId, String mimeType, boolean selectable) {
		this.key = key;
		labelResId = resId;
		this.mimeType = mimeType;
		this.selectable = selectable;
	}

	/**
	 * Needs a non-null string, and an empty one yields eWordBook. Exact matches are tried in
	 * declaration order, so "text/plain" gives eText rather than eWordBook, and "text/xml" gives
	 * eDirectory.
	 */
	static FileType fromMimeType(String mimeType) {
		if(mimeType.length() == 0) return eWordBook;
		
		FileType[] types = values();
		for (FileType type : types) {
			if (type.mimeType.equals(mimeType))
				return type;
		}
		if (mimeType.equals("xml"))
			return eWordFolder;

		// Falls back to matching the part before the slash as a prefix, again in declaration
		// order: "audio/mpeg" gives eAudio, and "text/csv" gives eDirectory because "text/xml" is
		// the first MIME type starting with "text". Anything still unmatched gives eAuto.
		int slash = mimeType.indexOf("/");
		if (slash != -1) {
			String partialType = mimeType.substring(0, slash);
			for (FileType type : types) {
				if (type.mimeType.startsWith(partialType))
					return type;
			}
		}
		return eAuto;
	}

	public static FileType fromGroup(FileTypeScope scope, int group) {
		switch (scope) {
		case eAll:
			// For eAll the group is the ordinal; a group outside the chosen array throws
			// ArrayIndexOutOfBoundsException.
			return values()[group];
		case eNew:
			return NEW_TYPES[group];
		case eWord:
			return WORD_TYPES[group];
		}
		throw new RuntimeException("Invalid filetype group");
	}

	public static String[] getLabels(Context context, FileTypeScope scope) {
		FileType[] types;
		switch (scope) {
		case eAll:
			types = values();
			break;
		case eNew:
			types = NEW_TYPES;
			break;
		case eWord:
			types = WORD_TYPES;
			break;
		default:
			throw new RuntimeException("Invalid filetype group");
		}
		String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			names[i] = context.getString(types[i].labelResId);
		}
		return names;
	}

	public String getKey() {
		return key;
	}
	
	String getMimeType() {
		return mimeType;
	}
}
