// Stand-in for the app's web server, which can't be had: reads a media file's own tags (ID3v2),
// its duration (MP3 frame headers or a WAV header) and scales images.
package reverbserver;

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.*;
import java.util.*;
import javax.imageio.ImageIO;

final class Media {

	private static final Map<String, String> FRAMES = Map.ofEntries(
			Map.entry("TIT2", "Title"), Map.entry("TT2", "Title"), Map.entry("TPE1", "Artist"), Map.entry("TP1", "Artist"),
			Map.entry("TALB", "Album"), Map.entry("TAL", "Album"), Map.entry("TCON", "Genre"), Map.entry("TCO", "Genre"),
			Map.entry("TYER", "Year"), Map.entry("TYE", "Year"), Map.entry("TDRC", "Year"),
			Map.entry("APIC", "picture"), Map.entry("PIC", "picture"));
	private static final int[] KBPS_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] KBPS_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

	static String type(String name) {
		String t = java.net.URLConnection.guessContentTypeFromName(name);
		return t != null ? t : "application/octet-stream";
	}

	/** Title, Artist, Album, Genre, Year (Strings) and picture (bytes) from the file's ID3v2 tag. */
	static Map<String, Object> tags(File f) throws IOException {
		Map<String, Object> t = new HashMap<>();
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			byte[] h = new byte[10];
			if (in.length() < 10) return t;
			in.readFully(h);
			if (h[0] != 'I' || h[1] != 'D' || h[2] != '3') return t;
			int ver = h[3], flags = h[5] & 0xff;
			byte[] tag = new byte[(int) Math.min(syncsafe(h, 6), in.length() - 10)];
			in.readFully(tag);
			int p = (flags & 0x40) == 0 ? 0 : ver == 3 ? 4 + int32(tag, 0) : ver == 4 ? syncsafe(tag, 0) : 0;
			int idLength = ver == 2 ? 3 : 4, headLength = ver == 2 ? 6 : 10;
			while (p + headLength <= tag.length && tag[p] != 0) {
				String id = new String(tag, p, idLength, StandardCharsets.ISO_8859_1);
				int size = ver == 2 ? (tag[p + 3] & 0xff) << 16 | (tag[p + 4] & 0xff) << 8 | tag[p + 5] & 0xff
						: ver == 4 ? syncsafe(tag, p + 4) : int32(tag, p + 4);
				int start = p + headLength;
				if (size <= 0 || start + size > tag.length) break;
				byte[] d = Arrays.copyOfRange(tag, start, start + size);
				String key = FRAMES.get(id);
				if (key != null && !t.containsKey(key)) t.put(key, key.equals("picture") ? picture(d, ver == 2) : text(d));
				p = start + size;
			}
		}
		if (t.get("Year") instanceof String y && y.length() > 4) t.put("Year", y.substring(0, 4));
		return t;
	}

	private static String text(byte[] d) {
		if (d.length < 2) return "";
		Charset cs = switch (d[0]) {
			case 1 -> StandardCharsets.UTF_16;
			case 2 -> StandardCharsets.UTF_16BE;
			case 3 -> StandardCharsets.UTF_8;
			default -> StandardCharsets.ISO_8859_1;
		};
		String s = new String(d, 1, d.length - 1, cs);
		int end = s.indexOf('\0');
		return (end < 0 ? s : s.substring(0, end)).trim();
	}

	/** The image data of an APIC (or v2.2 PIC) frame, after its MIME type and description. */
	private static byte[] picture(byte[] d, boolean v22) {
		int enc = d[0], p = 1;
		if (v22) p += 3;
		else p = skipZero(d, p, false);
		p++;
		p = skipZero(d, p, enc == 1 || enc == 2);
		return p < d.length ? Arrays.copyOfRange(d, p, d.length) : null;
	}

	private static int skipZero(byte[] d, int p, boolean wide) {
		if (wide) {
			while (p + 1 < d.length && (d[p] != 0 || d[p + 1] != 0)) p += 2;
			return p + 2;
		}
		while (p < d.length && d[p] != 0) p++;
		return p + 1;
	}

	/** Playing time as mm:ss, or "" when it cannot be worked out. */
	static String duration(File f) {
		long ms;
		try {
			ms = f.getName().endsWith(".wav") ? wavMillis(f) : mp3Millis(f);
		} catch (IOException e) {
			ms = -1;
		}
		return ms < 0 ? "" : String.format("%02d:%02d", ms / 60000, ms / 1000 % 60);
	}

	private static long mp3Millis(File f) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			long start = 0;
			byte[] h = new byte[10];
			if (in.length() >= 10) {
				in.readFully(h);
				if (h[0] == 'I' && h[1] == 'D' && h[2] == '3') start = 10 + syncsafe(h, 6) + ((h[5] & 0x10) != 0 ? 10 : 0);
			}
			if (start >= in.length()) return -1;
			in.seek(start);
			byte[] b = new byte[(int) Math.min(65536, in.length() - start)];
			in.readFully(b);
			for (int i = 0; i + 4 < b.length; i++) {
				int b1 = b[i + 1] & 0xff, b2 = b[i + 2] & 0xff, b3 = b[i + 3] & 0xff;
				if ((b[i] & 0xff) != 0xff || (b1 & 0xe0) != 0xe0) continue;
				int ver = b1 >> 3 & 3, layer = b1 >> 1 & 3, bi = b2 >> 4, si = b2 >> 2 & 3;
				if (ver == 1 || layer != 1 || bi == 0 || bi == 15 || si == 3) continue;
				boolean v1 = ver == 3, mono = b3 >> 6 == 3;
				int rate = new int[]{44100, 48000, 32000}[si] >> (v1 ? 0 : ver == 2 ? 1 : 2);
				int x = i + 4 + (v1 ? (mono ? 17 : 32) : (mono ? 9 : 17));
				if (x + 12 <= b.length) {
					String xing = new String(b, x, 4, StandardCharsets.ISO_8859_1);
					if ((xing.equals("Xing") || xing.equals("Info")) && (int32(b, x + 4) & 1) != 0)
						return int32(b, x + 8) * (v1 ? 1152L : 576L) * 1000 / rate;
				}
				return (in.length() - start - i) * 8 / (v1 ? KBPS_V1 : KBPS_V2)[bi];
			}
			return -1;
		}
	}

	private static long wavMillis(File f) throws IOException {
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			byte[] h = new byte[12];
			if (in.length() < 12) return -1;
			in.readFully(h);
			if (!new String(h, 0, 4, StandardCharsets.ISO_8859_1).equals("RIFF")
					|| !new String(h, 8, 4, StandardCharsets.ISO_8859_1).equals("WAVE")) return -1;
			long byteRate = 0;
			byte[] c = new byte[8];
			while (in.getFilePointer() + 8 <= in.length()) {
				in.readFully(c);
				String id = new String(c, 0, 4, StandardCharsets.ISO_8859_1);
				long size = (c[4] & 0xff | (c[5] & 0xff) << 8 | (c[6] & 0xff) << 16 | (long) (c[7] & 0xff) << 24);
				if (id.equals("data")) return byteRate > 0 ? size * 1000 / byteRate : -1;
				if (id.equals("fmt ") && size >= 12) {
					byte[] fmt = new byte[12];
					in.readFully(fmt);
					byteRate = fmt[8] & 0xff | (fmt[9] & 0xff) << 8 | (fmt[10] & 0xff) << 16 | (long) (fmt[11] & 0xff) << 24;
					size -= 12;
				}
				in.seek(in.getFilePointer() + size + (size & 1));
			}
			return -1;
		}
	}

	/** The image scaled so its longer side is at most size (0 = as stored); empty for a non-image. */
	static byte[] scaled(byte[] data, int size) {
		try {
			BufferedImage src = data == null ? null : ImageIO.read(new ByteArrayInputStream(data));
			if (src == null) return new byte[0];
			int w = src.getWidth(), h = src.getHeight();
			if (size <= 0 || Math.max(w, h) <= size) return data;
			double k = (double) size / Math.max(w, h);
			int nw = Math.max(1, (int) Math.round(w * k)), nh = Math.max(1, (int) Math.round(h * k));
			boolean alpha = src.getColorModel().hasAlpha();
			BufferedImage out = new BufferedImage(nw, nh, alpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(src, 0, 0, nw, nh, null);
			g.dispose();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			ImageIO.write(out, alpha ? "png" : "jpg", b);
			return b.toByteArray();
		} catch (IOException e) {
			return new byte[0];
		}
	}

	private static int syncsafe(byte[] b, int p) {
		return (b[p] & 0x7f) << 21 | (b[p + 1] & 0x7f) << 14 | (b[p + 2] & 0x7f) << 7 | b[p + 3] & 0x7f;
	}

	private static int int32(byte[] b, int p) {
		return (b[p] & 0xff) << 24 | (b[p + 1] & 0xff) << 16 | (b[p + 2] & 0xff) << 8 | b[p + 3] & 0xff;
	}
}
