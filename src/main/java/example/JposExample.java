package example;

import com.alnolix.api.jpos.Form;
import com.alnolix.api.jpos.events.DirectIOData;
import com.alnolix.api.jpos.services.IngenicoMSRService17;
import com.alnolix.api.jpos.services.IngenicoPINPadService17;

import java.awt.Point;
import java.awt.Window;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;

import jpos.BaseJposControl;
import jpos.JposConst;
import jpos.JposException;
import jpos.LineDisplay;
import jpos.LineDisplayConst;
import jpos.MSR;
import jpos.PINPad;
import jpos.PINPadConst;
import jpos.SignatureCapture;
import jpos.events.DataEvent;
import jpos.events.DataListener;
import jpos.events.DirectIOEvent;
import jpos.events.DirectIOListener;
import jpos.events.ErrorEvent;
import jpos.events.ErrorListener;
import jpos.events.JposEvent;
import jpos.events.StatusUpdateEvent;
import jpos.events.StatusUpdateListener;

/**
 * The JavaPOS application's part of a try: it opens the control of a category for a logical name of jpos.xml,
 * claims and enables it, performs one action, prints the events it gets, and closes. The services themselves are
 * loaded by the JavaPOS config loader.
 * <p>
 * Usage: {@code JposExample <category> <logicalName> <action> [args]}, e.g. {@code LineDisplay TeliumLineDisplay
 * text HELLO} or {@code MSR TeliumMSR swipe}.
 */
public class JposExample {

	/** One action on the open, claimed and enabled control. */
	interface Action {
		void run(BaseJposControl control, String[] args) throws Exception;
	}

	/** The controls, by category. */
	static final Map<String, Supplier<BaseJposControl>> CONTROLS = new LinkedHashMap<>();

	/** The actions, by "category action"; the comment above each gives its arguments. */
	static final Map<String, Action> ACTIONS = new LinkedHashMap<>();

	static {
		CONTROLS.put("LineDisplay", LineDisplay::new);
		CONTROLS.put("MSR", MSR::new);
		CONTROLS.put("PINPad", PINPad::new);
		CONTROLS.put("Form", Form::new);
		CONTROLS.put("SignatureCapture", SignatureCapture::new);

		// LineDisplay text TEXT | textat ROW COLUMN TEXT | clear
		ACTIONS.put("LineDisplay text", (c, a) -> ((LineDisplay) c).displayText(a[0], LineDisplayConst.DISP_DT_NORMAL));
		ACTIONS.put("LineDisplay textat", (c, a) -> ((LineDisplay) c).displayTextAt(Integer.parseInt(a[0]),
				Integer.parseInt(a[1]), a[2], LineDisplayConst.DISP_DT_NORMAL));
		ACTIONS.put("LineDisplay clear", (c, a) -> ((LineDisplay) c).clearText());
		// MSR swipe: waits 60 s for a swipe and prints the track properties
		ACTIONS.put("MSR swipe", (c, a) -> swipe(c));
		// MSR autoswipe: the same with AutoDisable on (the device is enabled anew under it, so a service that
		// shows a form for the swipe shows it), then prints whether the device is still enabled
		ACTIONS.put("MSR autoswipe", JposExample::autoSwipe);
		// MSR card: PhysicalDeviceDescription, the swipe as above, then its CardType (JavaPOS 1.12)
		ACTIONS.put("MSR card", (c, a) -> {
			System.out.println("PhysicalDeviceDescription: " + c.getPhysicalDeviceDescription());
			swipe(c);
			System.out.println("CardType: " + ((MSR) c).getCardType());
		});
		// LineDisplay window ROW COLUMN ROWS COLUMNS TEXT: the text in a new window there, then back to window 0
		ACTIONS.put("LineDisplay window", JposExample::window);
		// MSR directio COMMAND [DATA]: the service's directIO(byte, byte[]) (hex); prints the DirectIOData
		ACTIONS.put("MSR directio", JposExample::directIO);
		// PINPad pin ACCOUNT: a DUKPT transaction; waits for the PIN typed into the terminal
		ACTIONS.put("PINPad pin", JposExample::pin);
		// PINPad retrieve NAME: a file stored on the terminal, by the entry's property or its name (i6k service)
		ACTIONS.put("PINPad retrieve", (c, a) -> System.out.println(
				((com.alnolix.jpos.services.i6k.PINPadService) service(c)).retrieveFile(a[0])));
		// Form show FORM: shows the form of the entry's property FORM, waits for a button, prints the
		// form data and the signature, then waits for keys typed on the keypad
		ACTIONS.put("Form show", JposExample::showForm);
		// PINPad amount ACCOUNT AMOUNT [DUKPT|M/S]: a PIN for the account (amount e.g. 12.34), then the amount
		// confirmed; key ACCOUNT INDEX HEXKEY: a working key; mac INDEX MESSAGE: the MAC of the message with that key,
		// then verified (the service's own verifyAmount, computeMAC and verifyMAC)
		ACTIONS.put("PINPad amount", JposExample::amount);
		ACTIONS.put("PINPad key", JposExample::updateKey);
		ACTIONS.put("PINPad mac", JposExample::mac);
		// SignatureCapture sign FORM [SECONDS]: the points once a button ends the capture, else those endCapture
		// leaves after SECONDS;
		// realtime FORM [SECONDS]: the points of each stroke until none comes for SECONDS
		ACTIONS.put("SignatureCapture sign", (c, a) -> sign((SignatureCapture) c, a, false));
		ACTIONS.put("SignatureCapture realtime", (c, a) -> sign((SignatureCapture) c, a, true));
		// Form form FORM: shows the form and prints its results once a button ends it; store FORM: stores it in the
		// terminal, then shows the stored form; keypad PROMPT: the keys typed
		ACTIONS.put("Form form", (c, a) -> form((Form) c, a, false));
		ACTIONS.put("Form store", (c, a) -> form((Form) c, a, true));
		ACTIONS.put("Form keypad", JposExample::keypad);
		// PINPad eft ACCOUNT AMOUNT [M/S|DUKPT [PROMPT]]: prints the prompts the terminal offers, then a PIN entry
		// (key 0) with that prompt; prints EncryptedPIN and the KSN
		ACTIONS.put("PINPad eft", JposExample::eft);
		// MSR|PINPad|SignatureCapture health LEVEL [SECONDS]: checkHealth; level 3 waits until its dialog is closed
		ACTIONS.put("MSR health", JposExample::health);
		ACTIONS.put("PINPad health", JposExample::health);
		ACTIONS.put("SignatureCapture health", JposExample::health);
		// LineDisplay size: the screen geometry
		ACTIONS.put("LineDisplay size", (c, a) -> System.out.println("DeviceRows x DeviceColumns: "
				+ ((LineDisplay) c).getDeviceRows() + "x" + ((LineDisplay) c).getDeviceColumns()));
		// LineDisplay power SECONDS: power reporting on; prints the StatusUpdateEvents for SECONDS
		ACTIONS.put("LineDisplay power", JposExample::power);
		// LineDisplay directio COMMAND DATA OBJECT: directIO; prints the DirectIOEvents until the last
		ACTIONS.put("LineDisplay directio", JposExample::dio);
		// LineDisplay firmware FILE: updateFirmware, then activation (directIO 106)
		ACTIONS.put("LineDisplay firmware", JposExample::firmware);
	}

	private static final BlockingQueue<JposEvent> events = new LinkedBlockingQueue<>();

	public static void main(String[] args) throws Exception {
		// The action key is the category and the action name joined by one space, e.g. "MSR
		// swipe". Fewer than three arguments, or an unknown pair, prints the keys and exits with
		// 2.
		Action action = args.length < 3 ? null : ACTIONS.get(args[0] + " " + args[2]);
		if (action == null || !CONTROLS.containsKey(args[0])) {
			System.err.println("usage: JposExample <category> <logicalName> <action> [args]; actions:");
			ACTIONS.keySet().forEach(a -> System.err.println("  " + a));
			System.exit(2);
		}
		BaseJposControl control = CONTROLS.get(args[0]).get();
		// Listeners go on before open, so events raised while opening, claiming and enabling are
		// also printed and queued.
		listen(control);
		int exit = 0;
		try {
			control.open(args[1]);
			System.out.println("opened " + args[1] + ": " + control.getDeviceServiceDescription());
			// Waits up to 3000 ms for another claimant to release the device.
			control.claim(3000);
			control.setDeviceEnabled(true);
			// The action gets only the arguments after its name; with none, copyOfRange gives an
			// empty array.
			action.run(control, Arrays.copyOfRange(args, 3, args.length));
			System.out.println(args[2] + " done");
		} catch (JposException e) {
			System.out.println("JposException " + e.getErrorCode() + "/" + e.getErrorCodeExtended() + ": "
					+ e.getMessage());
			exit = 1;
		} finally {
			try {
				// Also reached when open failed; close then throws, and that is ignored.
				control.close();
			} catch (JposException e) {
				// not open
			}
		}
		// Ends the JVM even while non-daemon threads, such as those of a window, are still
		// running.
		System.exit(exit);
	}

	/** Adds a printing listener for each kind of event the control has. */
	static void listen(BaseJposControl control) throws Exception {
		Object[] listeners = {
			(DataListener) e -> print("DataEvent status " + e.getStatus(), e),
			(ErrorListener) e -> print("ErrorEvent code " + e.getErrorCode() + " extended "
					+ e.getErrorCodeExtended() + " locus " + e.getErrorLocus(), e),
			(StatusUpdateListener) e -> print("StatusUpdateEvent status " + e.getStatus(), e),
			(DirectIOListener) e -> print("DirectIOEvent number " + e.getEventNumber() + " data " + e.getData()
					+ (e.getObject() == null ? "" : " object " + text(e.getObject())), e),
		};
		for (Method m : control.getClass().getMethods()) {
			for (Object listener : listeners) {
				if (m.getName().startsWith("add") && m.getParameterCount() == 1
						&& m.getParameterTypes()[0].isInstance(listener)) {
					m.invoke(control, listener);
				}
			}
		}
	}

	/**
	 * Listener callbacks print the event and hand it to the one queue that every action polls.
	 * Events from earlier steps stay queued until taken.
	 */
	private static void print(String text, JposEvent e) {
		System.out.println(text);
		events.add(e);
	}

	/**
	 * Each event restarts the 60 s wait, so status or directIO events keep it waiting. An
	 * ErrorEvent has already been printed by its listener and ends the wait silently.
	 */
	static void swipe(BaseJposControl control) throws Exception {
		MSR msr = (MSR) control;
		msr.setDataEventEnabled(true);
		System.out.println("waiting 60 s for a swipe");
		for (JposEvent e; (e = events.poll(60, TimeUnit.SECONDS)) != null; ) {
			if (e instanceof ErrorEvent) {
				return;
			}
			if (e instanceof DataEvent) {
				// The track bytes are decoded with the platform charset.
				System.out.println("Track1Data: " + new String(msr.getTrack1Data()));
				System.out.println("Track2Data: " + new String(msr.getTrack2Data()));
				System.out.println("AccountNumber: " + msr.getAccountNumber());
				System.out.println("ExpirationDate: " + msr.getExpirationDate());
				System.out.println("Name: " + msr.getFirstName() + " " + msr.getSurname());
				return;
			}
		}
		System.out.println("no swipe");
	}

	static void autoSwipe(BaseJposControl control, String[] args) throws Exception {
		MSR msr = (MSR) control;
		msr.setAutoDisable(true);
		// Disabling first makes the next enable happen with AutoDisable already on.
		msr.setDeviceEnabled(false);
		msr.setDeviceEnabled(true);
		swipe(control);
		System.out.println("DeviceEnabled: " + msr.getDeviceEnabled());
	}

	/** The service behind the control, for the service's own calls that the control does not pass on. */
	static Object service(BaseJposControl control) throws Exception {
		Field service = BaseJposControl.class.getDeclaredField("service");
		service.setAccessible(true);
		return service.get(control);
	}

	static void window(BaseJposControl control, String[] args) throws Exception {
		LineDisplay display = (LineDisplay) control;
		int rows = Integer.parseInt(args[2]), columns = Integer.parseInt(args[3]);
		// The window is exactly as large as its viewport, so the text does not scroll.
		// createWindow makes the new window the current one, and destroyWindow then drops back to
		// window 0.
		display.createWindow(Integer.parseInt(args[0]), Integer.parseInt(args[1]), rows, columns, rows, columns);
		display.displayText(args[4], LineDisplayConst.DISP_DT_NORMAL);
		display.destroyWindow();
	}

	static void directIO(BaseJposControl control, String[] args) throws Exception {
		// DATA is hex without separators, e.g. "0A1B" gives {0x0A, 0x1B}; without it the service
		// gets null. COMMAND is hex too and keeps only its low 8 bits, e.g. "FF" gives (byte) -1.
		byte[] data = args.length > 1 ? HexFormat.of().parseHex(args[1]) : null;
		DirectIOData result = ((IngenicoMSRService17) service(control)).directIO((byte) Integer.parseInt(args[0], 16),
				data);
		// The reply bytes travel as the DirectIOData's source.
		byte[] reply = (byte[]) result.getSource();
		System.out.println("DirectIOData command " + result.getCommand() + ": " + HexFormat.ofDelimiter(" ").formatHex(reply));
		// Anything outside printable ASCII except newline is shown as '.'.
		System.out.println(new String(reply).replaceAll("[^\\x20-\\x7E\n]", "."));
	}

	static void pin(BaseJposControl control, String[] args) throws Exception {
		PINPad pad = (PINPad) control;
		// The account number is set before beginEFTTransaction.
		pad.setAccountNumber(args[0]);
		pad.beginEFTTransaction("DUKPT", 0);
		pad.enablePINEntry();
		pad.setDataEventEnabled(true);
		System.out.println("waiting 60 s for the PIN");
		// Only the first event is looked at. If it is anything but a successful DataEvent, nothing
		// besides the listener's line is printed.
		JposEvent e = events.poll(60, TimeUnit.SECONDS);
		if (e instanceof DataEvent && ((DataEvent) e).getStatus() == PINPadConst.PPAD_SUCCESS) {
			System.out.println("EncryptedPIN: " + pad.getEncryptedPIN());
			System.out.println("AdditionalSecurityInformation: " + pad.getAdditionalSecurityInformation());
		} else if (e == null) {
			System.out.println("no PIN");
		}
		pad.endEFTTransaction(PINPadConst.PPAD_EFT_NORMAL);
	}

	static void showForm(BaseJposControl control, String[] args) throws Exception {
		Form form = (Form) control;
		System.out.println("formExists: " + form.formExists(args[0], false));
		form.startForm(args[0], false);
		System.out.println("checkVersion: " + form.checkVersion(args[0]));
		form.setDataEventEnabled(true);
		System.out.println("waiting 60 s for a button");
		if (!(events.poll(60, TimeUnit.SECONDS) instanceof DataEvent)) {
			System.out.println("no button");
			return;
		}
		System.out.println("FormData: " + form.getFormData());
		form.endForm();
		StringBuilder points = new StringBuilder();
		for (Point p : form.getPointArray()) {
			points.append(" (").append(p.x).append(',').append(p.y).append(')');
		}
		System.out.println("PointArray:" + points);
		form.enableKeypad();
		// Delivering a DataEvent clears DataEventEnabled, so it is set again before the keypad
		// input.
		form.setDataEventEnabled(true);
		System.out.println("waiting 60 s for keys");
		if (events.poll(60, TimeUnit.SECONDS) instanceof DataEvent) {
			System.out.println("KeyedData: " + form.getKeyedData());
		}
	}

	static void amount(BaseJposControl control, String[] args) throws Exception {
		PINPad pinPad = (PINPad) control;
		pinPad.setAccountNumber(args[0]);
		// The amount has four implied decimals: "12.34" gives 123400. Rounding instead of
		// truncating keeps a product that lands just below an integer from losing a unit.
		pinPad.setAmount(Math.round(Double.parseDouble(args[1]) * 10000));
		pinPad.setPrompt(PINPadConst.PPAD_MSG_ENTERPIN);
		pinPad.beginEFTTransaction(args.length > 2 ? args[2] : "DUKPT", 0);
		try {
			pinPad.enablePINEntry();
			pinPad.setDataEventEnabled(true);
			System.out.println("waiting for the PIN");
			JposEvent e = events.poll(60, TimeUnit.SECONDS);
			if (e instanceof DataEvent && ((DataEvent) e).getStatus() == PINPadConst.PPAD_SUCCESS) {
				System.out.println("EncryptedPIN: " + pinPad.getEncryptedPIN());
				System.out.println("AdditionalSecurityInformation: " + pinPad.getAdditionalSecurityInformation());
				System.out.println("waiting for the amount to be confirmed");
				// verifyAmount blocks until the terminal answers; it is called only after a PIN
				// was entered.
				System.out.println("amount confirmed: " + ((IngenicoPINPadService17) service(control)).verifyAmount(1));
			}
		} finally {
			// In a finally block, so the transaction ends even when PIN entry or the check throws.
			pinPad.endEFTTransaction(PINPadConst.PPAD_EFT_NORMAL);
		}
	}

	static void updateKey(BaseJposControl control, String[] args) throws Exception {
		PINPad pinPad = (PINPad) control;
		pinPad.setAccountNumber(args[0]);
		pinPad.beginEFTTransaction("DUKPT", 0);
		try {
			// The working key is loaded inside an EFT transaction, by index with the key in hex.
			pinPad.updateKey(Integer.parseInt(args[1]), args[2]);
		} finally {
			pinPad.endEFTTransaction(PINPadConst.PPAD_EFT_NORMAL);
		}
	}

	static void mac(BaseJposControl control, String[] args) throws Exception {
		IngenicoPINPadService17 service = (IngenicoPINPadService17) service(control);
		// The same key index must be given to verifyMAC.
		String mac = service.computeMAC(Integer.parseInt(args[0]), 0, args[1]);
		System.out.println("MAC: " + mac);
		System.out.println("verified: " + service.verifyMAC(Integer.parseInt(args[0]), mac, args[1]));
	}

	static void sign(SignatureCapture sigCap, String[] args, boolean realTime) throws Exception {
		if (realTime) {
			// Must be set before beginCapture for the strokes to come one by one.
			sigCap.setRealTimeDataEnabled(true); // a service without real-time data refuses the property
		}
		// Enabled before beginCapture so an early button or stroke is still delivered.
		sigCap.setDataEventEnabled(true);
		sigCap.beginCapture(args[0]);
		System.out.println("capturing on " + args[0]);
		int seconds = args.length > 1 ? Integer.parseInt(args[1]) : 60;
		// Each wait lasts up to SECONDS; a timeout or any event other than a DataEvent ends the
		// loop.
		while (events.poll(seconds, TimeUnit.SECONDS) instanceof DataEvent) {
			System.out.println("PointArray: " + points(sigCap.getPointArray()));
			if (!realTime) {
				System.out.println("RawData: " + HexFormat.of().formatHex(sigCap.getRawData()));
				return;
			}
			// Delivery cleared DataEventEnabled; without this line only the first stroke would
			// arrive.
			sigCap.setDataEventEnabled(true);
		}
		sigCap.endCapture();
		if (!realTime) { // a service with no button sets the points at endCapture
			System.out.println("PointArray: " + points(sigCap.getPointArray()));
			System.out.println("RawData: " + HexFormat.of().formatHex(sigCap.getRawData()));
		}
	}

	static void form(Form form, String[] args, boolean store) throws Exception {
		if (store) {
			form.storeForm(args[0]);
		}
		form.setDataEventEnabled(true);
		// Data events are already enabled, so a button pressed at once is delivered. With store
		// true, the form just stored is shown.
		form.startForm(args[0], store);
		System.out.println("form shown: " + args[0]);
		// The result is ignored: endForm runs after a button or after 60 s alike.
		events.poll(60, TimeUnit.SECONDS);
		form.endForm();
		System.out.println("ButtonData: " + Arrays.toString(form.getButtonData()));
		System.out.println("SurveyData: " + Arrays.toString(form.getSurveyData()));
		System.out.println("PointArray: " + points(form.getPointArray()));
	}

	static void keypad(BaseJposControl control, String[] args) throws Exception {
		Form form = (Form) control;
		// The prompt has to be set before displayKeypad shows it.
		form.setPrompt(args[0]);
		form.setDataEventEnabled(true);
		form.displayKeypad();
		if (events.poll(60, TimeUnit.SECONDS) instanceof DataEvent) {
			System.out.println("KeyedData: " + form.getKeyedData());
		}
	}

	/** Points as "x,y" with "-" for a pen lift. */
	private static String points(Point[] points) {
		StringBuilder text = new StringBuilder();
		// A null array gives "". Example: (-1,-1) (100,200) (110,190) gives "- 100,200 110,190".
		for (Point p : points == null ? new Point[0] : points) {
			text.append(p.x == -1 ? " -" : " " + p.x + "," + p.y);
		}
		return text.toString().trim();
	}

	/** The first event within SECONDS that is the last one an action waits for, or null. */
	private static JposEvent await(int seconds, Predicate<JposEvent> last) throws InterruptedException {
		// The deadline is fixed once, so events that do not match do not extend the wait. After it
		// passes, events already queued are still taken, but there is no more waiting.
		long end = System.currentTimeMillis() + 1000L * seconds;
		for (JposEvent e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
			if (last.test(e)) {
				return e;
			}
		}
		System.out.println("no more events");
		return null;
	}

	private static JposEvent input() throws InterruptedException {
		return await(60, e -> e instanceof DataEvent || e instanceof ErrorEvent);
	}

	static void eft(BaseJposControl control, String[] args) throws Exception {
		PINPad pad = (PINPad) control;
		// Enabled before the transaction starts, so the PIN's DataEvent cannot be missed.
		pad.setDataEventEnabled(true);
		System.out.println("AvailablePromptsList: " + pad.getAvailablePromptsList());
		pad.setAccountNumber(args[0]);
		// Passed on unscaled, unlike the amount action: "1234" stays 1234.
		pad.setAmount(Long.parseLong(args[1]));
		// The prompt defaults to 1 when no fourth argument is given.
		pad.setPrompt(args.length > 3 ? Integer.parseInt(args[3]) : 1);
		pad.beginEFTTransaction(args.length > 2 ? args[2] : "DUKPT", 0);
		pad.enablePINEntry();
		System.out.println("enter the PIN at the terminal (account " + pad.getAccountNumber() + ", amount "
				+ pad.getAmount() + ", prompt " + pad.getPrompt() + ")");
		JposEvent e = input();
		// Any DataEvent except a cancel prints the PIN; an ErrorEvent or a timeout prints nothing.
		if (e instanceof DataEvent && ((DataEvent) e).getStatus() != PINPadConst.PPAD_CANCEL) {
			System.out.println("EncryptedPIN: " + pad.getEncryptedPIN());
			System.out.println("AdditionalSecurityInformation: " + pad.getAdditionalSecurityInformation());
		}
		pad.endEFTTransaction(PINPadConst.PPAD_EFT_NORMAL);
	}

	private static String text(Object o) {
		// A byte array is shown only by its length; newlines become " | " so each event stays on
		// one line.
		return o instanceof byte[] ? "[" + ((byte[]) o).length + " bytes]" : String.valueOf(o).replace("\n", " | ");
	}

	static void health(BaseJposControl control, String[] args) throws Exception {
		control.checkHealth(Integer.parseInt(args[0]));
		System.out.println("CheckHealthText: " + control.getCheckHealthText());
		long end = System.currentTimeMillis() + 1000L * (args.length > 1 ? Integer.parseInt(args[1]) : 120);
		// Returns at once when no AWT window is showing. Otherwise it waits at most SECONDS, 120
		// by default.
		while (Arrays.stream(Window.getWindows()).anyMatch(Window::isShowing) && System.currentTimeMillis() < end) {
			Thread.sleep(200); // the dialog of level 3 is up until Pass or Fail
		}
	}

	static void power(BaseJposControl control, String[] args) throws Exception {
		LineDisplay display = (LineDisplay) control;
		// PowerNotify can be set only while the device is disabled, hence the disable and
		// re-enable around it.
		display.setDeviceEnabled(false);
		display.setPowerNotify(JposConst.JPOS_PN_ENABLED);
		display.setDeviceEnabled(true);
		System.out.println("PowerState " + display.getPowerState() + "; stop and start the terminal");
		// Meanwhile the listener prints each StatusUpdateEvent as it arrives.
		Thread.sleep(Integer.parseInt(args[0]) * 1000L);
	}

	static void dio(BaseJposControl control, String[] args) throws Exception {
		control.directIO(Integer.parseInt(args[0]), new int[] {Integer.parseInt(args[1])}, args[2]);
		// DirectIOEvents with data 100001 or 100002 do not end the wait; the first one with any
		// other data does.
		await(60, e -> e instanceof DirectIOEvent
				&& ((DirectIOEvent) e).getData() != 100001 && ((DirectIOEvent) e).getData() != 100002);
	}

	static void firmware(BaseJposControl control, String[] args) throws Exception {
		((LineDisplay) control).updateFirmware(args[0]);
		JposEvent saved = await(60, e -> e instanceof DirectIOEvent); // 100003: saved, to be activated
		// Activation is sent only when the first DirectIOEvent carries 100003. Any other event, or
		// none within 60 s, ends the action without it.
		if (saved != null && ((DirectIOEvent) saved).getData() == 100003) {
			control.directIO(106, new int[] {0}, "");
			await(10, e -> e instanceof StatusUpdateEvent);
		}
	}
}
