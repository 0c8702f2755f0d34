package example;

import com.pelreria.paylink.device.service.base.DeviceService;
import com.pelreria.paylink.device.service.base.DeviceServiceFactory;
import com.pelreria.paylink.device.service.base.TerminalCommConfig;
import com.pelreria.paylink.device.utils.DeviceServiceConstants;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The device layer's caller in a try: it gets the terminal driver that DeviceServiceFactory picks for a device
 * profile, calls the operations given on the command line on it, prints what each returns, and ends with destroy.
 * The driver for a profile such as iPP350 is the UIA one; it opens the JavaPOS controls PROFILE_MSR, _LD, _PP and
 * _SC of jpos.xml. A profile starting with bf (such as bfiSC250) gets the RBA driver, for a terminal on USB serial.
 * <p>
 * Usage: {@code DeviceExample [--emv] PROFILE OPERATION [ARGS] [+ OPERATION [ARGS]]...}; {@code --emv} tells the
 * driver the terminal takes chip cards. Operations that continue another (emvAuthorization after a chip card's
 * readCardData) follow it after a "+".
 */
public class DeviceExample {

	/** One driver operation: its arguments in, what it returns out (null for none). */
	interface Operation {
		Object run(DeviceService device, String[] args) throws Exception;
	}

	/**
	 * Insertion order keeps the usage listing in the order operations are put here.
	 */
	static final Map<String, Operation> OPERATIONS = new LinkedHashMap<>();

	static {
		OPERATIONS.put("canConnet", (d, a) -> d.canConnet());
		OPERATIONS.put("getDeviceInfo", (d, a) -> d.getDeviceInfo());
		// readCardData AMOUNT CASHBACK TENDER TRANSTYPE [TIMEOUT_MS [AID=true|false]...]: "-" for a null argument; the
		// AIDs (true: a credit application) are those the RBA driver finds a chip card's tender type by
		OPERATIONS.put("readCardData", (d, a) -> d.readCardData(arg(a, 0), arg(a, 1), arg(a, 2), arg(a, 3), aids(a),
				a.length > 4 ? Long.parseLong(a[4]) : 0));
		OPERATIONS.put("readManualCardData", (d, a) -> d.readManualCardData());
		OPERATIONS.put("emvAuthorization", (d, a) -> d.emvAuthorization(a[0]));
		OPERATIONS.put("promptPin", (d, a) -> d.promptPin(a[0]));
		OPERATIONS.put("captureSignature", (d, a) -> d.captureSignature(Long.parseLong(a[0])));
		OPERATIONS.put("captureRXSignature", (d, a) -> d.captureRXSignature(a[0]));
		OPERATIONS.put("promptCashBack", (d, a) -> d.promptCashBack());
		OPERATIONS.put("promptCashBackOther", (d, a) -> d.promptCashBackOther());
		OPERATIONS.put("promptForZip", (d, a) -> d.promptForZip());
		// the prompts with a text and an end screen: TEXT [ENDSCREEN]
		OPERATIONS.put("getTip", (d, a) -> d.getTip(arg(a, 0), arg(a, 1)));
		OPERATIONS.put("getTender", (d, a) -> d.getTender(arg(a, 0), arg(a, 1)));
		OPERATIONS.put("getRxYesNo", (d, a) -> d.getRxYesNo(arg(a, 0), arg(a, 1)));
		OPERATIONS.put("getRxCounsel", (d, a) -> d.getRxCounsel(arg(a, 0), arg(a, 1)));
		OPERATIONS.put("getRxRelation", (d, a) -> d.getRxRelation(arg(a, 0)));
		// Operations that return nothing go through run, so "done" is printed for them.
		OPERATIONS.put("displayText", (d, a) -> run(() -> d.displayText(a[0])));
		OPERATIONS.put("disPlayAtText", (d, a) -> run(() -> d.disPlayAtText(Integer.parseInt(a[0]),
				Integer.parseInt(a[1]), a[2])));
		OPERATIONS.put("clearText", (d, a) -> run(d::clearText));
		// setScreen GRAPHIC DISPLAYTEXT HEADERTEXT COLUMNTEXT ROW
		OPERATIONS.put("setScreen", (d, a) -> run(() -> d.setScreen(
				DeviceServiceConstants.OnScreenGraphic.valueOf(a[0]), arg(a, 1), arg(a, 2), arg(a, 3),
				Integer.parseInt(a[4]))));
		OPERATIONS.put("setCustomScreen", (d, a) -> d.setCustomScreen(a[0]));
		OPERATIONS.put("setBackLight", (d, a) -> run(d::setBackLight));
		OPERATIONS.put("downloadFile", (d, a) -> d.downloadFile(new File(a[0])));
		OPERATIONS.put("softReset", (d, a) -> run(d::softReset));
		OPERATIONS.put("restartTerminal", (d, a) -> run(d::restartTerminal));
		OPERATIONS.put("setOffline", (d, a) -> run(d::setOffline));
	}

	interface Call {
		void call() throws Exception;
	}

	public static void main(String[] args) throws Exception {
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		TerminalCommConfig config = new TerminalCommConfig();
		// "--emv" may stand anywhere, but only its first copy is removed; a second one is read as
		// a profile or an argument.
		config.setEmvEnabled(rest.remove("--emv"));
		// Only the first operation is checked here. An unknown one after "+" makes the lookup give
		// null, and its NullPointerException ends the run with exit code 1.
		if (rest.size() < 2 || !OPERATIONS.containsKey(rest.get(1))) {
			System.err.println("usage: DeviceExample [--emv] PROFILE OPERATION [ARGS] [+ OPERATION [ARGS]]...; operations:");
			OPERATIONS.keySet().forEach(o -> System.err.println("  " + o));
			System.exit(2);
		}
		config.setName(rest.remove(0));
		// The prefix check ignores case, and the RBA driver always gets the same port.
		if (config.getName().toLowerCase().startsWith("bf")) { // the RBA driver: a terminal on USB serial (CDC)
			config.setCommType(TerminalCommConfig.CommType.CDC);
			config.setPort("/dev/ttyACM0");
		}
		DeviceService device = DeviceServiceFactory.getDeviceService(config.getName(), config);
		System.out.println("driver: " + device.getClass().getSimpleName());
		int exit = 0;
		try {
			while (!rest.isEmpty()) {
				// For "readCardData 10.00 - - - + emvAuthorization X", to is 5, the first five
				// words are the operation, and the rest starts at emvAuthorization. Without a "+",
				// min keeps the next sublist in range and empties rest. A "+" with nothing before
				// it leaves op empty and throws, which ends the run.
				int to = rest.indexOf("+") < 0 ? rest.size() : rest.indexOf("+");
				List<String> op = rest.subList(0, to);
				System.out.println(op.get(0) + ":");
				print(OPERATIONS.get(op.get(0)).run(device, op.subList(1, op.size()).toArray(new String[0])));
				rest = rest.subList(Math.min(to + 1, rest.size()), rest.size());
			}
		} catch (Exception e) {
			System.out.println(e.getClass().getSimpleName() + ": " + e.getMessage());
			exit = 1;
		} finally {
			device.destroy();
			System.out.println("destroy done");
		}
		// The exit code is set only after destroy. Usage errors exit with 2 before any driver is
		// created.
		System.exit(exit);
	}

	private static String arg(String[] args, int i) {
		// A missing argument or "-" gives null.
		return i < args.length && !args[i].equals("-") ? args[i] : null;
	}

	private static Map<String, Boolean> aids(String[] args) {
		Map<String, Boolean> aids = new TreeMap<>();
		for (int i = 5; i < args.length; i++) {
			// An argument without "=" throws ArrayIndexOutOfBoundsException. The TreeMap orders
			// the AIDs, and no AIDs at all gives null.
			aids.put(args[i].split("=")[0], Boolean.valueOf(args[i].split("=")[1]));
		}
		return aids.isEmpty() ? null : aids;
	}

	private static Object run(Call call) throws Exception {
		call.call();
		return "done";
	}

	/** Prints a value: a map by entries, a signature by its parts, a card-data object by its properties set. */
	static void print(Object value) throws Exception {
		if (value instanceof Map) {
			((Map<?, ?>) value).forEach((k, v) -> System.out.println("  " + k + "=" + v));
		} else if (value instanceof Object[]) {
			// Any array is taken as a signature: [0] a base64 PNG string, [1] the points; another
			// kind of array fails the String cast.
			Object[] signature = (Object[]) value;
			System.out.println("  image (PNG, base64): " + (signature[0] == null ? null
					: ((String) signature[0]).length() + " characters"));
			System.out.println("  points: " + (signature[1] == null ? null : Arrays.toString((Object[]) signature[1])));
		} else if (value == null || value instanceof String || value instanceof Boolean) {
			System.out.println("  " + value);
		} else {
			System.out.println("  " + value.getClass().getSimpleName() + " " + properties(value));
		}
	}

	/** The properties set (getters giving non-null), those of the device layer's own classes in turn. */
	static Map<String, Object> properties(Object value) throws Exception {
		Map<String, Object> properties = new TreeMap<>();
		// getMethods also returns inherited public getters, in no set order; the TreeMap sorts
		// them by name.
		for (Method m : value.getClass().getMethods()) {
			// Object's own getter (getClass) is left out so that every value does not print its
			// class.
			if (m.getName().startsWith("get") && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class) {
				Object v = m.invoke(value);
				if (v != null) {
					// Values of the device layer's own classes are shown by their properties,
					// recursively; other values are shown as they are.
					properties.put(m.getName().substring(3), v.getClass().getName().startsWith("com.pelreria")
							? properties(v) : v);
				}
			}
		}
		return properties;
	}
}
