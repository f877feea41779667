/*
 * Holds the parts of an email message and carries them across Android Parcel boundaries. The body
 * is kept twice, as entered text and as the string produced by the Base64 helper, and each public
 * body setter recomputes the other form through the protected two-argument overloads. An
 * attachment is stored the same way, as raw bytes plus an encoded string, with a MIME type chosen
 * from an integer file code. writeToParcel and the private Parcel constructor share one field
 * order, ending with a count-prefixed run of key/value pairs from the map.
 */
package com.elvero.lib.v2.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.elvero.lib.v2.util.Base64;

import java.util.HashMap;
import java.util.Map;

public class Email implements Parcelable
{
	/**
	 * Codes for the extension argument of setEmailFile; setEmailFileMime turns each into a MIME
	 * string.
	 */
	public final static int FILE_UNKNOWN = 0;
	public final static int FILE_PDF = 1;
	public final static int FILE_XLS = 2;
	public final static int FILE_PNG = 3;
	public final static int FILE_HTML = 4;
	public final static int FILE_CVS = 5;
	public final static int FILE_XML = 6;
	public final static int FILE_TXT = 7;
	
	public final static String FROM_DEFAULT = "";
	public final static String TO_DEFAULT = "";
	public final static String CC_DEFAULT = "";
	public final static String BCC_DEFAULT = "";
	public final static String SUBJECT_DEFAULT = "";
	public final static String BODY_CLEAR_DEFAULT = "";
	public final static String BODY_ENCRYPTED_DEFAULT = "";
	public final static String FILE_NAME_DEFAULT = "";
	public final static byte[] FILE_DEFAULT = null;
	public final static String FILE_MIME_DEFAULT = "";
	public final static String FILE_CONTENT_DEFAULT = "";
	
	private String from;
	private String to;
	private String cc;
	private String bcc;
	private String subject;
	private String bodyClear;
	private String bodyEncrypted;
	private String fileName;
	private byte[] file;
	private String fileMime;
	private String fileContent;
	/**
	 * The setter keeps the caller's map object itself, so later changes made through it show up
	 * here. writeToParcel calls size() on it, so it must not be null by then.
	 */
	HashMap<String, String> mapEmailData = new HashMap<>();

	public HashMap<String, String> getMapEmailData() {
		return mapEmailData;
	}

	public void setMapEmailData(HashMap<String, String> mapEmailData) {
		this.mapEmailData = mapEmailData;
	}

	/**
	 * The two body setters run clear first, then encoded, and the second one decodes its value
	 * into bodyClear. After construction both body fields therefore derive from
	 * BODY_ENCRYPTED_DEFAULT.
	 */
	public Email() {
		setEmailFrom(FROM_DEFAULT);
		setEmailTo(TO_DEFAULT);
		setEmailCC(CC_DEFAULT);
		setEmailBCC(BCC_DEFAULT);
		setEmailSubject(SUBJECT_DEFAULT);
		setEmailBody(BODY_CLEAR_DEFAULT);
		setEmailBodyEncrypted(BODY_ENCRYPTED_DEFAULT);
		setEmailFileName(FILE_NAME_DEFAULT);
		setEmailFile(FILE_DEFAULT, FILE_UNKNOWN);
	}

	/**
	 * Reads in exactly the sequence writeToParcel writes; fileContent comes before fileMime on
	 * both sides, and changing one side alone would shift every later value.
	 */
	private Email(Parcel in) {
		from = in.readString();
		to = in.readString();
		cc = in.readString();
		bcc = in.readString();
		subject = in.readString();
		bodyClear = in.readString();
		bodyEncrypted = in.readString();
		fileName = in.readString();
		file = in.createByteArray();
		fileContent = in.readString();
		fileMime = in.readString();
		// N is the pair count written ahead of the entries; each pass consumes one key string and
		// one value string.
		int N = in.readInt();
		for (int i = 0; i < N; i++) {
			String key = in.readString();
			String value = in.readString();
			mapEmailData.put(key, value);
		}
	}

	public static final Creator<Email> CREATOR = new Creator<Email>() {
		@Override
		public Email createFromParcel(Parcel in) {
			return new Email(in);
		}

		@Override
		public Email[] newArray(int size) {
			return new Email[size];
		}
	};

	public String getEmailFrom() {
		return from;
	}

	public void setEmailFrom(String from) {
		this.from = from;
	}

	public String getEmailTo() {
		return to;
	}

	public void setEmailTo(String to) {
		this.to = to;
	}

	public String getEmailCC() {
		return cc;
	}

	public void setEmailCC(String cc) {
		this.cc = cc;
	}

	public String getEmailBCC() {
		return bcc;
	}

	public void setEmailBCC(String bcc) {
		this.bcc = bcc;
	}

	public String getEmailSubject() {
		return subject;
	}

	public void setEmailSubject(String subject) {
		this.subject = subject;
	}

	public String getEmailBody() {
		return bodyClear;
	}

	/**
	 * Stores the text, then has it encoded into bodyEncrypted through the non-transforming
	 * overload, which keeps the two setters from calling each other endlessly.
	 */
	public void setEmailBody(String body) {
		this.bodyClear = body;
		setEmailBodyClear(this.bodyClear,true);
	}

	/**
	 * With transform true the body argument is ignored and this.bodyClear is encoded, so the field
	 * must be set first. getBytes and new String both use the platform default charset, so the
	 * round trip depends on that charset.
	 */
	protected void setEmailBodyClear(String body, boolean transform) {
		if(transform) {
			setEmailBodyEncrypted(Base64.encodeToString(this.bodyClear.getBytes(), false),false);
		} else {
			this.bodyClear = body;
		}
	}

	public String getEmailBodyEncrypted() {
		return bodyEncrypted;
	}

	public void setEmailBodyEncrypted(String body) {
		this.bodyEncrypted = body;
		setEmailBodyEncrypted(this.bodyEncrypted,true);
	}

	/**
	 * Same pattern mirrored: true decodes this.bodyEncrypted into bodyClear, while false only
	 * stores the argument.
	 */
	protected void setEmailBodyEncrypted(String body, boolean transform) {
		if(transform) {
			setEmailBodyClear(new String(Base64.decode(this.bodyEncrypted)),false);
		} else {
			this.bodyEncrypted = body;
		}
	}

	public String getEmailFileName() {
		return fileName;
	}

	public void setEmailFileName(String fileName) {
		this.fileName = fileName;
	}

	public byte[] getEmailFile() {
		return file;
	}

	/**
	 * A null array gives an empty fileContent instead of an encoded one; fileName is left as it
	 * was.
	 */
	public void setEmailFile(byte[] file, int extension) {
		this.file = file;
		if(this.file != null) {
			setEmailFileContent(Base64.encodeToString(this.file,false));
		} else {
			setEmailFileContent("");
		}
		setEmailFileMime(extension);
	}
	
	public String getEmailFileContent() {
		return fileContent;
	}

	protected void setEmailFileContent(String fileContent) {
		this.fileContent = fileContent;
	}
	
	public String getEmailFileMime() {
		return fileMime;
	}

	/**
	 * For example FILE_CVS (5) gives text/csv, while FILE_UNKNOWN or any unlisted code gives an
	 * empty string.
	 */
	protected void setEmailFileMime(int ext) {
		if(ext == FILE_PDF) {
			this.fileMime = "application/pdf";
		} else if(ext == FILE_XLS) {
			this.fileMime = "application/vnd.ms-excel";
		} else if(ext == FILE_PNG) {
			this.fileMime = "image/png";
		} else if(ext == FILE_HTML) {
			this.fileMime = "text/html";
		} else if(ext == FILE_CVS) {
			this.fileMime = "text/csv";
		} else if(ext == FILE_XML) {
			this.fileMime = "text/xml";
		} else if(ext == FILE_TXT) {
			this.fileMime = "text/plain";
		} else {
			this.fileMime = "";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(from);
		dest.writeString(to);
		dest.writeString(cc);
		dest.writeString(bcc);
		dest.writeString(subject);
		dest.writeString(bodyClear);
		dest.writeString(bodyEncrypted);
		dest.writeString(fileName);
		dest.writeByteArray(file);
		dest.writeString(fileContent);
		dest.writeString(fileMime);
		// The count goes first so the reading constructor knows how many pairs follow; an empty
		// map writes only the zero.
		int N = mapEmailData.size();
		dest.writeInt(N);
		if(N > 0) {
			for (Map.Entry<String, String> entry : mapEmailData.entrySet()) {
				String key = entry.getKey();
				dest.writeString(key);
				String dat = entry.getValue();
				dest.writeString(dat);
			}
		} else { return; }
	}
}
