/*
 * A builder writes a fixed header, then tag, inline-string and end tokens into a byte buffer. It
 * emits a page switch only when a tag's code page differs from the last one written, and
 * toByteArray gives the request body. toXml walks a reply byte by byte, tracking the current page
 * and a stack of open element names and pages. Those stacks let it close elements and decide where
 * to print an xmlns. The TAGS tables serve both directions, and a tag's token is its index plus 5.
 */
package org.belrito.mobilelinkcore.util.activesync;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

/**
 * WBXML as Exchange ActiveSync uses it (MS-ASWBXML): tags on code pages, inline strings and opaque
 * data; no attributes, no string table. Writes requests and turns replies into XML text.
 */
class WbXml {
	static final int AIRSYNC = 0;
	static final int PROVISION = 14;
	static final int SEARCH = 15;
	static final int GAL = 16;

	/**
	 * Indexed by page number. Pages without a table stay null, and toXml names their elements
	 * PageN and TagN.
	 */
	private static final String[] NAMESPACES = new String[GAL + 1];
	private static final String[][] TAGS = new String[GAL + 1][];

	// tag names from token 0x05 on; "-" marks a token not used
	static {
		NAMESPACES[AIRSYNC] = "AirSync";
		TAGS[AIRSYNC] = ("Sync Responses Add Change Delete Fetch SyncKey ClientId ServerId Status Collection Class"
				+ " Version CollectionId").split(" ");
		NAMESPACES[PROVISION] = "Provision";
		TAGS[PROVISION] = "Provision Policies Policy PolicyType PolicyKey Data Status RemoteWipe EASProvisionDoc".split(" ");
		NAMESPACES[SEARCH] = "Search";
		TAGS[SEARCH] = ("Search - Store Name Query Options Range Status Response Result Properties Total EqualTo Value"
				+ " And Or FreeText - DeepTraversal LongId RebuildResults LessThan GreaterThan - - UserName Password"
				+ " ConversationId Picture MaxSize MaxPictures").split(" ");
		NAMESPACES[GAL] = "GAL";
		TAGS[GAL] = ("DisplayName Phone Office Title Company Alias FirstName LastName HomePhone MobilePhone EmailAddress"
				+ " Picture Status Data").split(" ");
	}

	private final ByteArrayOutputStream mOut = new ByteArrayOutputStream();
	private int mPage = 0;

	WbXml() {
		// version 1.3, public id 1, UTF-8, empty string table
		mOut.write(0x03);
		mOut.write(0x01);
		mOut.write(0x6A);
		mOut.write(0x00);
	}

	WbXml start(int page, String tag) {
		if (page != mPage) {
			mOut.write(0x00);
			mOut.write(page);
			mPage = page;
		}
		int token = 0;
		// The search is linear. A name missing from the page's table runs past the array end and
		// throws ArrayIndexOutOfBoundsException, so callers must use names listed in TAGS.
		while (!TAGS[page][token].equals(tag)) {
			token++;
		}
		// The token is the index plus 5, with 0x40 marking that content follows; for example,
		// Store at index 2 on SEARCH is written as 0x47.
		mOut.write((token + 5) | 0x40);
		return this;
	}

	WbXml end() {
		mOut.write(0x01);
		return this;
	}

	/**
	 * Writes an inline string: 0x03, the UTF-8 bytes, a 0x00 terminator, then the end token. A
	 * value containing U+0000 would end the string early.
	 */
	WbXml text(int page, String tag, String value) throws IOException {
		start(page, tag);
		mOut.write(0x03);
		mOut.write(value.getBytes("UTF-8"));
		mOut.write(0x00);
		return end();
	}

	byte[] toByteArray() {
		return mOut.toByteArray();
	}

	/**
	 * Gives the document as XML text. Text is written as it is ('&' and '<' are not escaped); each
	 * element whose code page differs from its parent's names that page as its namespace.
	 */
	static String toXml(byte[] data) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(data);
		// Skips version, public id and charset, then the string table by its length prefix.
		in.read();
		readInt(in);
		readInt(in);
		in.skip(readInt(in));

		StringBuilder sb = new StringBuilder();
		ArrayList<String> open = new ArrayList<String>();
		ArrayList<Integer> pages = new ArrayList<Integer>();
		int page = 0;
		int t;
		while ((t = in.read()) != -1) {
			// SWITCH_PAGE: the next byte becomes the page for the tags that follow.
			if (t == 0x00) {
				page = in.read();
			} else if (t == 0x01) {
				// END pops both stacks together; an END with no open element throws
				// IndexOutOfBoundsException.
				pages.remove(pages.size() - 1);
				sb.append("</").append(open.remove(open.size() - 1)).append('>');
			} else if (t == 0x03) {
				ByteArrayOutputStream text = new ByteArrayOutputStream();
				int c;
				// Reads up to the 0x00 terminator; end of stream (-1) also stops it.
				while ((c = in.read()) > 0) {
					text.write(c);
				}
				sb.append(text.toString("UTF-8"));
			} else if (t == 0xC3) {
				byte[] opaque = new byte[readInt(in)];
				in.read(opaque, 0, opaque.length);
				sb.append(Base64.encodeToString(opaque, Base64.NO_WRAP));
			} else if ((t & 0x80) != 0 || (t & 0x3F) < 5) {
				throw new IOException("WBXML token not used by ActiveSync: " + t);
			} else {
				int index = (t & 0x3F) - 5;
				boolean known = page < TAGS.length && TAGS[page] != null;
				// Falls back to Tag plus the raw token value; for example, token 0x28 on a page
				// without a table gives Tag40.
				String name = "Tag" + (t & 0x3F);
				if (known && index < TAGS[page].length && !"-".equals(TAGS[page][index])) {
					name = TAGS[page][index];
				}
				sb.append('<').append(name);
				// An xmlns is printed for the root and whenever the page differs from that of the
				// enclosing open element.
				if (pages.isEmpty() || pages.get(pages.size() - 1) != page) {
					sb.append(" xmlns=\"").append(known ? NAMESPACES[page] : "Page" + page).append('"');
				}
				// Without the 0x40 bit the element has no content, so it is written self-closed
				// and pushes nothing.
				if ((t & 0x40) != 0) {
					sb.append('>');
					open.add(name);
					pages.add(page);
				} else {
					sb.append("/>");
				}
			}
		}
		return sb.toString();
	}

	private static int readInt(ByteArrayInputStream in) throws IOException {
		int value = 0;
		int c;
		do {
			c = in.read();
			if (c == -1) {
				throw new EOFException();
			}
			// Multi-byte integer with seven bits per byte and the high bit set on every byte but
			// the last; for example, 0x81 0x03 gives (1 << 7) | 3 = 131.
			value = (value << 7) | (c & 0x7F);
		} while ((c & 0x80) != 0);
		return value;
	}
}
