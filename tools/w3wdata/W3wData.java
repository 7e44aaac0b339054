// Makes the engine's English data in src/main/assets; run from the repo after compiling (CipherKeys must be on -cp): java -cp target/classes tools/w3wdata/W3wData.java /usr/share/dict/american-english src/main/assets
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class W3wData {
	static final int WORDS = 40000, ROWS = 4320, COLS = 8640, ROW_BANDS = 57, COL_BANDS = 11; // 57 x 11 = 627 blocks
	static final double RADIUS = 2.68435455875e8;
	static final String[] KEY_ROWS = { "qwertyuiop", "asdfghjkl", "zxcvbnm" };
	// name|region|country|lat|lng
	static final String[] CITIES = {
		"London|England|GB|51.507|-0.128", "Edinburgh|Scotland|GB|55.953|-3.189", "Dublin|Leinster|IE|53.350|-6.260",
		"Paris|Ile-de-France|FR|48.857|2.352", "Berlin|Berlin|DE|52.520|13.405", "Madrid|Madrid|ES|40.417|-3.704",
		"Rome|Lazio|IT|41.903|12.496", "Stockholm|Stockholm|SE|59.329|18.069", "Moscow|Moscow|RU|55.756|37.617",
		"Reykjavik|Capital Region|IS|64.147|-21.942", "Longyearbyen|Svalbard|SJ|78.223|15.647", "Istanbul|Istanbul|TR|41.008|28.978",
		"Cairo|Cairo|EG|30.044|31.236", "Lagos|Lagos|NG|6.524|3.379", "Nairobi|Nairobi|KE|-1.286|36.817",
		"Johannesburg|Gauteng|ZA|-26.204|28.047", "Cape Town|Western Cape|ZA|-33.925|18.424", "Dubai|Dubai|AE|25.205|55.271",
		"Mumbai|Maharashtra|IN|19.076|72.878", "Delhi|Delhi|IN|28.704|77.102", "Beijing|Beijing|CN|39.904|116.407",
		"Shanghai|Shanghai|CN|31.230|121.474", "Seoul|Seoul|KR|37.567|126.978", "Tokyo|Tokyo|JP|35.690|139.692",
		"Singapore||SG|1.352|103.820", "Jakarta|Jakarta|ID|-6.208|106.846", "Perth|Western Australia|AU|-31.950|115.861",
		"Sydney|New South Wales|AU|-33.869|151.209", "Auckland|Auckland|NZ|-36.849|174.763", "Honolulu|Hawaii|US|21.307|-157.858",
		"Anchorage|Alaska|US|61.218|-149.900", "Vancouver|British Columbia|CA|49.283|-123.121", "San Francisco|California|US|37.775|-122.419",
		"Los Angeles|California|US|34.052|-118.244", "Chicago|Illinois|US|41.878|-87.630", "Toronto|Ontario|CA|43.653|-79.383",
		"New York|New York|US|40.713|-74.006", "Mexico City|Mexico City|MX|19.433|-99.133", "Bogota|Bogota|CO|4.711|-74.072",
		"Lima|Lima|PE|-12.046|-77.043", "Sao Paulo|Sao Paulo|BR|-23.551|-46.633", "Buenos Aires|Buenos Aires|AR|-34.604|-58.382",
		"Santiago|Santiago Metropolitan|CL|-33.449|-70.669", "Ushuaia|Tierra del Fuego|AR|-54.802|-68.303", "Nuuk|Sermersooq|GL|64.181|-51.694" };

	public static void main(String[] args) throws Exception {
		Path out = Paths.get(args[1]);
		write(out, "wordlists/en.wordlist_java", encrypt(wordList(words(Paths.get(args[0])))));
		write(out, "att/master.w3w", encrypt(blockIndex()));
		cities(out);
		write(out, "normalisation/ntable.bin", ntable());
		write(out, "version.txt", "2.3.0".getBytes(StandardCharsets.UTF_8));
	}

	// Vulgar, sexual and slur words of the word list that an address should not carry
	static final List<String> EXCLUDED = Arrays.asList(("fuck fucked fucker fuckers fucking fucks shit shits shitty cunt cunts piss pissed "
			+ "cock cocks dick dicks prick pricks pussy pussies bitch bitches bastard bastards whore whores slut sluts wank tits boobs "
			+ "nigger niggers nigga faggot faggots fagot fags dyke dykes chink chinks gook gooks wetback wetbacks retard retards "
			+ "retarded coon coons rape raped rapes rapist rapists crap crappy asshole assholes anus turd turds penis vagina "
			+ "clitoris scrotum testicle semen orgasm hooker hookers pimp pimps porn porno horny sodomy sodomite bugger buggers "
			+ "molest molester incest squaw redskin redskins spastic").split(" "));

	// Letter-only lowercase words of 4 to 9 letters, less the excluded ones; shorter words get the lower ordinals.
	static List<String> words(Path dict) throws IOException {
		List<String> all = new ArrayList<>(new TreeSet<>(Files.readAllLines(dict, StandardCharsets.UTF_8)));
		all.removeIf(w -> !w.matches("[a-z]{4,9}") || EXCLUDED.contains(w));
		Collections.shuffle(all, new Random(3));
		all.sort(Comparator.comparingInt(String::length));
		return all.subList(0, WORDS);
	}

	static byte[] wordList(List<String> words) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		List<byte[]> packed = new ArrayList<>();
		for (String w : words) packed.add(w.getBytes(StandardCharsets.UTF_8));
		pack(out, packed);
		out.writeInt(26);
		for (char c = 'a'; c <= 'z'; c++) out.writeChar(c);
		// Dictionary: each word as alphabet positions, sorted (a..z order equals unsigned byte order)
		Integer[] order = new Integer[words.size()];
		for (int i = 0; i < order.length; i++) order[i] = i;
		Arrays.sort(order, Comparator.comparing(words::get));
		List<byte[]> dict = new ArrayList<>();
		for (int i : order) {
			byte[] b = words.get(i).getBytes(StandardCharsets.US_ASCII);
			for (int k = 0; k < b.length; k++) b[k] -= 'a';
			dict.add(b);
		}
		pack(out, dict);
		for (int i : order) out.writeInt(i);
		for (int i = 0; i < dict.size(); i++) {
			int shared = 0;
			if (i > 0) while (shared < Math.min(dict.get(i).length, dict.get(i - 1).length) && dict.get(i)[shared] == dict.get(i - 1)[shared]) shared++;
			out.writeInt(shared);
		}
		out.writeInt(words.size()); // no alternative words: identity permutation
		for (int i = 0; i < words.size(); i++) out.writeInt(i);
		List<char[]> pairs = new ArrayList<>(); // keyboard neighbours, both ways
		for (int r = 0; r < KEY_ROWS.length; r++)
			for (int i = 0; i < KEY_ROWS[r].length(); i++) {
				char c = KEY_ROWS[r].charAt(i);
				if (i > 0) pairs.add(new char[] { c, KEY_ROWS[r].charAt(i - 1) });
				if (i + 1 < KEY_ROWS[r].length()) pairs.add(new char[] { c, KEY_ROWS[r].charAt(i + 1) });
				for (int d = -1; d <= 1; d += 2) {
					if (r + d < 0 || r + d >= KEY_ROWS.length) continue;
					String row = KEY_ROWS[r + d];
					for (int j = i - (d > 0 ? 1 : 0); j <= i + (d < 0 ? 1 : 0); j++)
						if (j >= 0 && j < row.length()) pairs.add(new char[] { c, row.charAt(j) });
				}
			}
		out.writeInt(pairs.size());
		for (char[] p : pairs) { out.writeChar(p[0]); out.writeChar(p[1]); }
		return bytes.toByteArray();
	}

	static void pack(DataOutputStream out, List<byte[]> words) throws IOException {
		int length = 0;
		for (byte[] w : words) length += w.length;
		out.writeInt(words.size());
		out.writeInt(length);
		int offset = 0;
		out.writeInt(0);
		for (byte[] w : words) out.writeInt(offset += w.length);
		for (byte[] w : words) out.write(w);
	}

	// 627 blocks of latitude band x longitude band, one run per row; blocks holding a listed city come first, then those nearest one.
	static byte[] blockIndex() throws IOException {
		List<int[]> blocks = new ArrayList<>();
		for (int i = 0; i < ROW_BANDS; i++)
			for (int j = 0; j < COL_BANDS; j++)
				blocks.add(new int[] { i * ROWS / ROW_BANDS, (i + 1) * ROWS / ROW_BANDS, j * COLS / COL_BANDS, (j + 1) * COLS / COL_BANDS });
		blocks.sort(Comparator.comparing((int[] b) -> !holdsCity(b)).thenComparingDouble(b -> -nearestCity((b[0] + b[1]) / 48.0 - 90, (b[2] + b[3]) / 48.0 - 180)));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeUTF("elnevia grid en");
		out.writeShort(blocks.size());
		for (int[] b : blocks) {
			int n = b[1] - b[0];
			out.writeInt(n);
			out.writeShort(n);
			for (int r = b[0]; r < b[1]; r++) out.writeShort(b[2]);
			for (int r = b[0]; r < b[1]; r++) out.writeShort(r);
			for (int r = b[0]; r < b[1]; r++) out.writeShort(b[3] - b[2]);
		}
		return bytes.toByteArray();
	}

	// Whether a listed city's row and column (1/24 degree each) lie in the block
	static boolean holdsCity(int[] b) {
		for (String c : CITIES) {
			String[] f = c.split("\\|");
			int row = (int) Math.floor((Double.parseDouble(f[3]) + 90) * 24), col = (int) Math.floor((Double.parseDouble(f[4]) + 180) * 24);
			if (row >= b[0] && row < b[1] && col >= b[2] && col < b[3]) return true;
		}
		return false;
	}

	// Largest cosine of the angle between the point and any listed city
	static double nearestCity(double lat, double lng) {
		double best = -2;
		for (String c : CITIES) {
			double[] p = point(c), q = unit(lat, lng);
			best = Math.max(best, (p[0] * q[0] + p[1] * q[1] + p[2] * q[2]) / RADIUS);
		}
		return best;
	}

	static double[] unit(double lat, double lng) {
		double la = Math.toRadians(lat), ln = Math.toRadians(lng);
		return new double[] { Math.cos(ln) * Math.cos(la), Math.sin(ln) * Math.cos(la), Math.sin(la) };
	}

	static double[] point(String city) {
		String[] f = city.split("\\|");
		double[] u = unit(Double.parseDouble(f[3]), Double.parseDouble(f[4]));
		return new double[] { (int) (u[0] * RADIUS), (int) (u[1] * RADIUS), (int) (u[2] * RADIUS) };
	}

	// k-d tree: leaf count, split count, point ints, preorder splits, then the points in leaf order
	static void cities(Path out) throws IOException {
		int leaves = 1;
		while (leaves < CITIES.length) leaves *= 2;
		int[] splits = new int[leaves - 1];
		String[] order = new String[CITIES.length];
		build(new ArrayList<>(Arrays.asList(CITIES)), 0, 0, 0, leaves, splits, order);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream tree = new DataOutputStream(bytes);
		tree.writeInt(leaves);
		tree.writeInt(splits.length);
		tree.writeInt(3 * order.length);
		for (int s : splits) tree.writeInt(s);
		StringBuilder codes = new StringBuilder(), names = new StringBuilder();
		for (String c : order) {
			for (double v : point(c)) tree.writeInt((int) v);
			String[] f = c.split("\\|");
			codes.append(f[2]).append('\n');
			names.append(f[0]).append(f[1].isEmpty() ? "" : "\t" + f[1]).append('\n');
		}
		write(out, "reversegeocode/kd_tree_low_memory.data", bytes.toByteArray());
		write(out, "reversegeocode/cities10000.countries.txt", codes.toString().getBytes(StandardCharsets.US_ASCII));
		write(out, "reversegeocode/en.cities.txt", names.toString().getBytes(StandardCharsets.US_ASCII));
	}

	// Cities fill the leaves from the left; a split is the largest left coordinate on axis level % 3.
	static void build(List<String> cities, int level, int leaf, int split, int count, int[] splits, String[] order) {
		if (count == 1) {
			if (!cities.isEmpty()) order[leaf] = cities.get(0);
			return;
		}
		int axis = level % 3, half = count / 2;
		cities.sort(Comparator.comparingDouble(c -> point(c)[axis]));
		List<String> left = new ArrayList<>(cities.subList(0, Math.min(half, cities.size())));
		splits[split] = left.isEmpty() ? 0 : (int) point(left.get(left.size() - 1))[axis];
		build(left, level + 1, leaf, split + 1, half, splits, order);
		build(new ArrayList<>(cities.subList(left.size(), cities.size())), level + 1, leaf + half, split + half, half, splits, order);
	}

	// Lower-cases every char and folds accented Latin letters to their plain letter
	static byte[] ntable() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		for (int c = 0; c < 65536; c++) {
			char lower = Character.isSurrogate((char) c) ? (char) c : Character.toLowerCase((char) c);
			String parts = Normalizer.normalize(String.valueOf(lower), Normalizer.Form.NFD);
			boolean folds = parts.length() > 1 && parts.charAt(0) < 128 && Character.isLetter(parts.charAt(0));
			for (int i = 1; i < parts.length(); i++) folds &= Character.getType(parts.charAt(i)) == Character.NON_SPACING_MARK;
			out.writeShort(folds ? parts.charAt(0) : lower);
		}
		return bytes.toByteArray();
	}

	// AES/CBC with the key and IV the engine decrypts with (CipherKeys)
	static byte[] encrypt(byte[] plain) throws Exception {
		Class<?> keys = Class.forName("com.elnevia.common.address.CipherKeys");
		Field key = keys.getDeclaredField("key"), iv = keys.getDeclaredField("iv");
		key.setAccessible(true);
		iv.setAccessible(true);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec((byte[]) key.get(null), "AES"), new IvParameterSpec((byte[]) iv.get(null)));
		return cipher.doFinal(plain);
	}

	static void write(Path dir, String name, byte[] data) throws IOException {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		Files.write(file, data);
	}
}
