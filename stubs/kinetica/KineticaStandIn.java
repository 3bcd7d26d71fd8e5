// Plain stand-in for a Kinetica database (a whole database engine is not rebuilt here): the HTTP calls
// that ros.kinetica.CKineticaTarget makes through Kinetica's Java client, written from that caller,
// for one table. Requests and answers are Avro binary; every answer is wrapped as
// {status, message, data_type, data (the endpoint's answer), data_str}.
//   /show/system/status, /show/system/properties -> empty maps
//   /has/permission, /has/table -> true for the table, false for anything else
//   /show/table      -> the table's type (an Avro record schema of the columns given at start)
//   /insert/records  -> decodes each binary record with that type and appends it to <out> as a
//                       tab-separated line; answers the count inserted
// Inserts come Snappy-compressed (Content-Type application/x-snappy). Other endpoints and other table
// names get an ERROR answer.
// Run: java stubs/kinetica/KineticaStandIn.java <port> <table> <out> <column:type>...   (type: int,
// long, float, double or string; listens on 127.0.0.1)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class KineticaStandIn {
	static String table;
	static Path out;
	static List<String[]> columns = new ArrayList<>();
	static long rows;

	public static void main(String[] args) throws Exception {
		table = args[1];
		out = Path.of(args[2]);
		for (int i = 3; i < args.length; i++) {
			columns.add(args[i].split(":"));
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", KineticaStandIn::handle);
		server.start();
	}

	/** Avro binary reader over a request body. */
	static class In {
		ByteBuffer b;

		In(byte[] data) {
			b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
		}

		long varlong() {
			long v = 0;
			int shift = 0;
			int c;
			do {
				c = b.get() & 0xff;
				v |= (long) (c & 0x7f) << shift;
				shift += 7;
			} while ((c & 0x80) != 0);
			return (v >>> 1) ^ -(v & 1);
		}

		byte[] bytes() {
			byte[] r = new byte[(int) varlong()];
			b.get(r);
			return r;
		}

		String string() {
			return new String(bytes(), StandardCharsets.UTF_8);
		}

		/** Block counts of an array or map; a negative count is followed by the block's size. */
		long block() {
			long n = varlong();
			if (n < 0) {
				varlong();
				n = -n;
			}
			return n;
		}
	}

	/** Avro binary writer for the answers. */
	static class Out {
		ByteArrayOutputStream o = new ByteArrayOutputStream();

		Out varlong(long v) {
			v = (v << 1) ^ (v >> 63);
			while ((v & ~0x7fL) != 0) {
				o.write((int) ((v & 0x7f) | 0x80));
				v >>>= 7;
			}
			o.write((int) v);
			return this;
		}

		Out bytes(byte[] b) {
			varlong(b.length);
			o.writeBytes(b);
			return this;
		}

		Out string(String s) {
			return bytes(s.getBytes(StandardCharsets.UTF_8));
		}

		Out strings(String... s) {
			if (s.length > 0) {
				varlong(s.length);
				for (String x : s) {
					string(x);
				}
			}
			return varlong(0);
		}

		Out empty() { // an empty array or map
			return varlong(0);
		}

		byte[] done() {
			return o.toByteArray();
		}
	}

	/** Raw Snappy, as the client compresses inserts: the length, then literals and back references. */
	static byte[] unsnappy(byte[] c) {
		int p = 0;
		int n = 0;
		for (int shift = 0; ; shift += 7) {
			int b = c[p++] & 0xff;
			n |= (b & 0x7f) << shift;
			if (b < 0x80) {
				break;
			}
		}
		byte[] o = new byte[n];
		int q = 0;
		while (p < c.length) {
			int tag = c[p++] & 0xff;
			int len;
			int off = 0;
			if ((tag & 3) == 0) {
				len = (tag >> 2) + 1;
				if (len > 60) {
					int bytes = len - 60;
					len = 0;
					for (int i = 0; i < bytes; i++) {
						len |= (c[p++] & 0xff) << (8 * i);
					}
					len++;
				}
				System.arraycopy(c, p, o, q, len);
				p += len;
				q += len;
				continue;
			} else if ((tag & 3) == 1) {
				len = ((tag >> 2) & 7) + 4;
				off = ((tag >> 5) << 8) | (c[p++] & 0xff);
			} else {
				len = (tag >> 2) + 1;
				int bytes = (tag & 3) == 2 ? 2 : 4;
				for (int i = 0; i < bytes; i++) {
					off |= (c[p++] & 0xff) << (8 * i);
				}
			}
			for (int i = 0; i < len; i++, q++) {
				o[q] = o[q - off];
			}
		}
		return o;
	}

	static void handle(HttpExchange x) {
		try (x) {
			byte[] body0 = x.getRequestBody().readAllBytes();
			In in = new In("application/x-snappy".equals(x.getRequestHeaders().getFirst("Content-Type")) ? unsnappy(body0) : body0);
			String path = x.getRequestURI().getPath();
			String dataType = path.substring(1).replace('/', '_') + "_response";
			byte[] data;
			String error = null;
			if (path.equals("/show/system/status") || path.equals("/show/system/properties")) {
				data = new Out().empty().empty().done();
			} else if (path.equals("/has/permission")) {
				// The answer is true whenever the object is the table, for any principal, object
				// type and permission; Kinetica checks whether that principal holds that
				// permission.
				String principal = in.string(), object = in.string(), type = in.string(), permission = in.string();
				Out o = new Out().string(principal).string(object).string(type).string(permission);
				o.o.write(object.equals(table) ? 1 : 0);
				data = o.empty().empty().done();
			} else if (path.equals("/has/table")) {
				String name = in.string();
				Out o = new Out().string(name);
				o.o.write(name.equals(table) ? 1 : 0);
				data = o.empty().done();
			} else if (path.equals("/show/table") && in.string().equals(table)) {
				StringBuilder schema = new StringBuilder("{\"type\":\"record\",\"name\":\"type_name\",\"fields\":[");
				for (int i = 0; i < columns.size(); i++) {
					schema.append(i > 0 ? "," : "").append("{\"name\":\"").append(columns.get(i)[0]).append("\",\"type\":\"").append(columns.get(i)[1]).append("\"}");
				}
				schema.append("]}");
				// The type is rebuilt from the start arguments on each call, and the row counts
				// cover only inserts made since this process started; Kinetica keeps a table and
				// its count across restarts.
				Out o = new Out().string(table).strings(table).varlong(1).empty().varlong(0).strings("standin").strings(schema.toString()).strings("")
						.varlong(1).empty().varlong(0) // properties: one empty map
						.varlong(1).empty().varlong(0) // additional info: one empty map
						.varlong(1).varlong(rows).varlong(0).varlong(1).varlong(rows).varlong(0);
				o.varlong(1);
				o.o.writeBytes(new byte[8]); // join size 0.0
				data = o.varlong(0).varlong(rows).varlong(rows).empty().done();
			} else if (path.equals("/insert/records") && in.string().equals(table)) {
				StringBuilder lines = new StringBuilder();
				int count = 0;
				// Only int, long, float, double and string columns without nullable unions are
				// decoded, and the options that follow the records are never read; Kinetica
				// applies insert options, such as updating rows whose primary key already exists.
				for (long n = in.block(); n > 0; n = in.block()) {
					for (long i = 0; i < n; i++) {
						In r = new In(in.bytes());
						for (int c = 0; c < columns.size(); c++) {
							String t = columns.get(c)[1];
							Object v = t.equals("int") || t.equals("long") ? (Object) r.varlong()
									: t.equals("float") ? (Object) r.b.getFloat() : t.equals("double") ? (Object) r.b.getDouble() : r.string();
							lines.append(c > 0 ? "\t" : "").append(v);
						}
						lines.append('\n');
						count++;
					}
				}
				Files.writeString(out, lines, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
				rows += count;
				// The updated count is always 0 and the record id list is always empty, whatever
				// options were sent, unlike Kinetica, which fills these in when the options ask
				// for them.
				data = new Out().empty().varlong(count).varlong(0).empty().done();
			} else {
				data = new byte[0];
				error = path + " is not answered here, or no such table";
			}
			byte[] body = new Out().string(error == null ? "OK" : "ERROR").string(error == null ? "" : error).string(dataType).bytes(data).string("").done();
			x.getResponseHeaders().set("Content-Type", "application/octet-stream");
			x.sendResponseHeaders(200, body.length);
			try (OutputStream o = x.getResponseBody()) {
				o.write(body);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
