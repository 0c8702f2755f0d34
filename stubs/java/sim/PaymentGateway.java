// Stand-in for the payment gateway web service that com.pelreria.paylink.payment talks to (SOAP 1.1 over HTTP).
// It listens on a local port, takes the SOAP ProcessRequest, base64-decodes its requestMsg (the XML of
// PayloadRequestHeader), prints it, and answers it from its own state and rules as the code reads a reply: a SOAP
// envelope whose ProcessRequestResult is the base64 of the reply XML (root tag per request type, ResponseCode,
// ResponseDescription, responseMessage), or of an ErrorResponse for a request it cannot take.
//   merchants   a table of user, password, name, merchant code and merchant account code (--merchant); every
//               request must name one with its password; payments and gift cards also its two codes
//   004 sale    approved when the card number passes the Luhn check, is not expired and the amount fits under the
//               card's limit (--limit) with what it approved on that card before; check sales need a bank account and
//               a routing number with a valid checksum; gift sales take the amount off the card's balance
//   012         void (a transaction not settled) or refund (up to what is left of it) of a transaction it holds
//   019, 020    capture of an authorization; settlement: the totals of what it approved since the last one
//   001, 000    card vault: a token for a card, a new expiry for a token; a token pays in place of the card
//   011 007 006 merchant info, password change and password expiry from the merchant table
//   014, 015    gift card activation (the amount loads the card), deactivation, reactivation, balance inquiry
// It also serves GET /brands/NAME.zip, the folder NAME of the --brands folder zipped, and, with --tls-port, the same
// service over TLS with a certificate made at start by keytool (for PaylinkService.installCertificate).
// Usage: sim.PaymentGateway [--port N] [--tls-port N] [--brands DIR] [--limit DOLLARS]
//        [--merchant USER:PASSWORD:NAME:MERCHANTCODE:ACCOUNTCODE]...
package sim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PaymentGateway {

    static final int APPROVED = 0, DECLINED = 12, BAD_CREDENTIALS = 10, BAD_REQUEST = 20;

    private static final Pattern TRACK2 = Pattern.compile(";?(\\d{12,19})=(\\d{4})");
    private static final Pattern TRACK1 = Pattern.compile("%?[Bb](\\d{12,19})\\^[^^]*\\^(\\d{4})");

    static class Merchant {
        final String user, name;
        final int code, accountCode;
        String password;
        LocalDateTime passwordChanged = LocalDateTime.now();

        Merchant(String user, String password, String name, int code, int accountCode) {
            this.user = user;
            this.password = password;
            this.name = name;
            this.code = code;
            this.accountCode = accountCode;
        }
    }

    static class Transaction {
        final String id, kind, card, acctType;
        final Merchant merchant;
        final long amount;
        long refunded;
        boolean captured, voided, settled;

        Transaction(String id, Merchant merchant, String kind, String card, String acctType, long amount) {
            this.id = id;
            this.merchant = merchant;
            this.kind = kind;
            this.card = card;
            this.acctType = acctType;
            this.amount = amount;
        }
    }

    /** A reply: its root tag, code, description and the elements of its responseMessage. */
    static class Reply {
        final String tag;
        final int code;
        final String description;
        final Map<String, Object> message = new java.util.LinkedHashMap<>();

        Reply(String tag, int code, String description) {
            this.tag = tag;
            this.code = code;
            this.description = description;
        }

        Reply put(String name, Object value) {
            if (value != null) {
                message.put(name, value);
            }
            return this;
        }
    }

    private final PrintStream log;
    private final Map<String, Merchant> merchants = new HashMap<>();
    private final Map<String, Transaction> transactions = new HashMap<>();
    private final Map<String, String[]> tokens = new HashMap<>();
    private final Map<String, Long> giftBalances = new HashMap<>();
    private final Map<String, Boolean> giftActive = new HashMap<>();
    private long limit = 500000;
    private long nextId = 100001;
    private int batch = 1;
    private Path brands;
    private final List<HttpServer> servers = new ArrayList<>();

    public PaymentGateway(PrintStream log) {
        this.log = log;
    }

    public static void main(String[] args) throws Exception {
        PaymentGateway gateway = new PaymentGateway(System.out);
        int port = 21181;
        int tlsPort = -1;
        for (int i = 0; i < args.length; i += 2) {
            switch (args[i]) {
                case "--port": port = Integer.parseInt(args[i + 1]); break;
                case "--tls-port": tlsPort = Integer.parseInt(args[i + 1]); break;
                case "--brands": gateway.serveBrands(Paths.get(args[i + 1])); break;
                case "--limit": gateway.limit = Math.round(Double.parseDouble(args[i + 1]) * 100); break;
                case "--merchant":
                    String[] m = args[i + 1].split(":");
                    gateway.addMerchant(m[0], m[1], m[2], Integer.parseInt(m[3]), Integer.parseInt(m[4]));
                    break;
                default:
                    System.err.println("usage: sim.PaymentGateway [--port N] [--tls-port N] [--brands DIR] [--limit DOLLARS]"
                            + " [--merchant USER:PASSWORD:NAME:MERCHANTCODE:ACCOUNTCODE]...");
                    System.exit(2);
            }
        }
        System.out.println("gateway at http://localhost:" + gateway.start(port) + "/");
        if (tlsPort >= 0) {
            System.out.println("gateway at https://localhost:" + gateway.startTls(tlsPort) + "/");
        }
    }

    public synchronized void addMerchant(String user, String password, String name, int code, int accountCode) {
        merchants.put(user.toLowerCase(), new Merchant(user, password, name, code, accountCode));
    }

    public void serveBrands(Path folder) {
        brands = folder;
    }

    /** Serves on the local port (0: a free one) and returns it. */
    public int start(int port) throws IOException {
        return serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0));
    }

    /** Serves over TLS on the local port (0: a free one), with a key and certificate made now by keytool. */
    public int startTls(int port) throws Exception {
        Path store = Files.createTempDirectory("gateway-tls").resolve("gateway.p12");
        String password = UUID.randomUUID().toString();
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.toString(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String output = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(store)) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        return serve(server);
    }

    public void stop() {
        servers.forEach(server -> server.stop(0));
    }

    private int serve(HttpServer server) {
        server.createContext("/", this::exchange);
        server.start();
        servers.add(server);
        return server.getAddress().getPort();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if ("GET".equals(exchange.getRequestMethod()) && path.startsWith("/brands/") && path.endsWith(".zip")) {
                byte[] zip = brandZip(path.substring("/brands/".length(), path.length() - ".zip".length()));
                log.println("GET " + path + (zip == null ? ": no such brand" : ": " + zip.length + " bytes"));
                send(exchange, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
            } else if ("POST".equals(exchange.getRequestMethod())) {
                send(exchange, 200, "text/xml; charset=utf-8", soap(exchange.getRequestBody().readAllBytes()));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            log.println("bad request: " + e);
            send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private byte[] brandZip(String name) throws IOException {
        Path folder = brands == null ? null : brands.resolve(name).normalize();
        if (folder == null || !folder.startsWith(brands) || !Files.isDirectory(folder)) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                zip.putNextEntry(new ZipEntry(name + "/" + folder.relativize(file).toString().replace('\\', '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The SOAP reply to a SOAP ProcessRequest, in the namespace the request used. */
    private byte[] soap(byte[] body) throws Exception {
        Document envelope = parse(body);
        Element requestMsg = (Element) envelope.getElementsByTagNameNS("*", "requestMsg").item(0);
        String request = new String(Base64.getMimeDecoder().decode(requestMsg.getTextContent().trim()), StandardCharsets.UTF_8);
        log.println("request: " + request);
        String reply = answer(request);
        log.println("reply: " + reply);
        return ("<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><ProcessRequestResponse xmlns=\""
                + requestMsg.getParentNode().getNamespaceURI() + "\"><ProcessRequestResult>"
                + Base64.getEncoder().encodeToString(reply.getBytes(StandardCharsets.UTF_8))
                + "</ProcessRequestResult></ProcessRequestResponse></s:Body></s:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    /** The reply XML to the XML of a request. */
    public synchronized String answer(String requestXml) throws Exception {
        Element header = parse(requestXml.getBytes(StandardCharsets.UTF_8)).getDocumentElement();
        Element message = child(header, "requestMessage");
        String type = text(header, "RequestType");
        Reply reply;
        try {
            reply = handle(type, text(header, "User"), text(header, "Password"), message);
        } catch (IllegalArgumentException refused) {
            reply = new Reply("ErrorResponse", refused.getMessage().startsWith("Invalid user") ? BAD_CREDENTIALS : BAD_REQUEST,
                    refused.getMessage());
        }
        StringBuilder xml = new StringBuilder("<").append(reply.tag).append('>');
        element(xml, "TransactionID", text(header, "TransactionID"));
        element(xml, "RequestType", type == null ? null : Integer.valueOf(type));
        element(xml, "ResponseCode", reply.code);
        element(xml, "ResponseDescription", reply.description);
        if (!reply.message.isEmpty()) {
            xml.append("<responseMessage>");
            reply.message.forEach((name, value) -> element(xml, name, value));
            xml.append("</responseMessage>");
        }
        return xml.append("</").append(reply.tag).append('>').toString();
    }

    private Reply handle(String type, String user, String password, Element message) {
        Merchant merchant = merchants.get(String.valueOf(user).toLowerCase());
        if (merchant == null || !merchant.password.equals(password)) {
            throw new IllegalArgumentException("Invalid user name or password");
        }
        switch (String.valueOf(type)) {
            case "011":
                return new Reply("MerchantInfo", APPROVED, "Successful Request").put("MerchantName", merchant.name)
                        .put("MerchantCode", merchant.code).put("MerchantAccountCode", merchant.accountCode);
            case "007":
                return changePassword(merchant, message);
            case "006":
                long left = Duration.between(LocalDateTime.now(), merchant.passwordChanged.plusDays(90)).getSeconds();
                return new Reply("CheckPasswordExpiration", APPROVED, "Successful Request").put("SecondsRemaining", left);
            case "001":
            case "000":
                return token(type, message);
            default:
                break;
        }
        if (!String.valueOf(merchant.code).equals(text(message, "MerchantCode"))
                || !String.valueOf(merchant.accountCode).equals(text(message, "MerchantAccountCode"))) {
            throw new IllegalArgumentException("Merchant code or merchant account code is not the user's");
        }
        switch (String.valueOf(type)) {
            case "004":
                return sale(merchant, message);
            case "012":
                return voidOrRefund(merchant, message);
            case "019":
                Transaction authorization = held(merchant, message);
                authorization.captured = true;
                return approved("Capture", authorization, authorization.amount);
            case "020":
                return settle(merchant);
            case "014":
                return gift(merchant, message);
            case "015":
                return balance(message);
            default:
                throw new IllegalArgumentException("Unsupported request type " + type);
        }
    }

    private Reply changePassword(Merchant merchant, Element message) {
        String newPassword = text(message, "NewPassword");
        if (newPassword == null || newPassword.isEmpty() || !newPassword.equals(text(message, "ConfirmPassword"))) {
            throw new IllegalArgumentException("New password and confirmation differ");
        }
        if (newPassword.equals(merchant.password)) {
            return new Reply("UpdatePassword", DECLINED, "Decline").put("GatewayMessage", "New password is the current one");
        }
        merchant.password = newPassword;
        merchant.passwordChanged = LocalDateTime.now();
        return new Reply("UpdatePassword", APPROVED, "Password changed");
    }

    private Reply token(String type, Element message) {
        if ("000".equals(type)) {
            String[] card = tokens.get(text(message, "Token"));
            if (card == null) {
                throw new IllegalArgumentException("Unknown token");
            }
            card[1] = or(text(message, "ExpirationDate"), card[1]);
            return new Reply("GetTokenExtended", APPROVED, "Successful Request").put("Token", text(message, "Token"))
                    .put("ExpirationDate", card[1]).put("MaskedPan", mask(card[0]));
        }
        String[] card = card(message);
        String refusal = cardRefusal(card);
        if (refusal != null) {
            return declined("GetToken", refusal);
        }
        String token = String.valueOf(nextId++) + card[0].substring(card[0].length() - 4);
        tokens.put(token, card);
        return new Reply("GetToken", APPROVED, "Successful Request").put("Token", token).put("ExpirationDate", card[1])
                .put("MaskedPan", mask(card[0])).put("CardType", cardType(card[0]));
    }

    private Reply sale(Merchant merchant, Element message) {
        long amount = amount(message);
        String kind = or(text(message, "TransactionType"), "sale");
        String acctType = or(text(message, "AcctType"), "R");
        if ("C".equals(acctType) || "S".equals(acctType)) {
            String account = text(message, "BankAccountNum");
            String routing = text(message, "RoutingNum");
            if (account == null || routing == null) {
                throw new IllegalArgumentException("Bank account number and routing number are required");
            }
            if (!routing.matches("\\d{9}") || abaSum(routing) % 10 != 0) {
                return declined("Auth", "Invalid routing number");
            }
            return approved("Auth", record(merchant, kind, routing + "/" + account, acctType, amount), amount);
        }
        String[] card = card(message);
        if ("G".equals(acctType)) {
            long balance = giftBalances.getOrDefault(card[0], 0L);
            if (!giftActive.getOrDefault(card[0], false)) {
                return declined("Auth", "Card not active");
            }
            if (balance < amount) {
                return declined("Auth", "Insufficient funds").put("RemainingAmount", balance);
            }
            giftBalances.put(card[0], balance - amount);
            return approved("Auth", record(merchant, kind, card[0], acctType, amount), amount)
                    .put("RemainingAmount", balance - amount);
        }
        String refusal = cardRefusal(card);
        if (refusal == null && open(card[0]) + amount > limit) {
            refusal = "Over the card's limit";
        }
        if (refusal != null) {
            return declined("Auth", refusal).put("MaskedPan", mask(card[0]));
        }
        Transaction sale = record(merchant, kind, card[0], acctType, amount);
        return approved("Auth", sale, amount).put("CardType", cardType(card[0])).put("ExpirationDate", card[1])
                .put("CashBackAmount", text(message, "CashBackAmount"));
    }

    private Reply voidOrRefund(Merchant merchant, Element message) {
        Transaction original = held(merchant, message);
        String kind = or(text(message, "TransactionType"), "void");
        if (!kind.equals("refund")) {
            if (original.voided || original.settled) {
                return declined("VoidRefund", original.voided ? "Already voided" : "Already settled: refund it");
            }
            original.voided = true;
            credit(original, original.amount - original.refunded);
            return approved("VoidRefund", original, original.amount).put("TransactionType", kind);
        }
        long left = original.amount - original.refunded;
        long amount = text(message, "Amount") == null ? left : amount(message);
        if (original.voided || amount > left) {
            return declined("VoidRefund", original.voided ? "Already voided" : "Refund exceeds what is left of the original")
                    .put("RemainingAmount", original.voided ? 0 : left);
        }
        original.refunded += amount;
        credit(original, amount);
        Transaction refund = record(merchant, "refund", original.card, original.acctType, -amount);
        return approved("VoidRefund", refund, amount).put("OriginalAmount", original.amount)
                .put("RemainingAmount", left - amount).put("TransactionType", kind);
    }

    private Reply settle(Merchant merchant) {
        long total = 0;
        int count = 0;
        for (Transaction transaction : transactions.values()) {
            if (transaction.merchant == merchant && transaction.captured && !transaction.voided && !transaction.settled) {
                transaction.settled = true;
                total += transaction.amount;
                count++;
            }
        }
        Reply reply = new Reply("CloseCycle", APPROVED, "Successful Request").put("AuthorizedAmount", total)
                .put("BatchID", batch).put("InternalMessage", count + " transactions settled");
        batch++;
        return reply;
    }

    private Reply gift(Merchant merchant, Element message) {
        String card = card(message)[0];
        String kind = or(text(message, "TransactionType"), "activate");
        boolean known = giftActive.containsKey(card);
        boolean active = giftActive.getOrDefault(card, false);
        long amount = 0;
        if (kind.equals("activate")) {
            if (active) {
                return declined("GiftResponse", "Card already active");
            }
            amount = text(message, "Amount") == null ? 0 : amount(message);
            giftBalances.merge(card, amount, Long::sum);
        } else if (kind.equals("deactivate") ? !active : !known || active) {
            return declined("GiftResponse", kind.equals("deactivate") ? "Card not active" : "Card not deactivated");
        }
        giftActive.put(card, !kind.equals("deactivate"));
        Transaction transaction = record(merchant, kind, card, "G", 0);
        return approved("GiftResponse", transaction, amount).put("RemainingAmount", giftBalances.getOrDefault(card, 0L))
                .put("MaskedPan", mask(card));
    }

    private Reply balance(Element message) {
        String card = card(message)[0];
        if (!giftActive.getOrDefault(card, false)) {
            return declined("AccountInquiryResponse", "Card not active");
        }
        return new Reply("AccountInquiryResponse", APPROVED, "Successful Request")
                .put("RemainingAmount", giftBalances.get(card)).put("MaskedPan", mask(card));
    }

    private Transaction record(Merchant merchant, String kind, String card, String acctType, long amount) {
        Transaction transaction = new Transaction(String.valueOf(nextId++), merchant, kind, card, acctType, amount);
        // an authorization waits for its capture; gift card (de)activations move no money
        transaction.captured = !kind.endsWith("-auth") && amount != 0;
        transactions.put(transaction.id, transaction);
        return transaction;
    }

    private Transaction held(Merchant merchant, Element message) {
        Transaction transaction = transactions.get(text(message, "ReferenceNumber"));
        if (transaction == null || transaction.merchant != merchant) {
            throw new IllegalArgumentException("Unknown reference number " + text(message, "ReferenceNumber"));
        }
        return transaction;
    }

    /** Gives back to a gift card what a void or refund returns. */
    private void credit(Transaction original, long amount) {
        if ("G".equals(original.acctType)) {
            giftBalances.merge(original.card, amount, Long::sum);
        }
    }

    /** What the card has open: approved, not voided, less what was refunded. */
    private long open(String card) {
        return transactions.values().stream().filter(t -> card.equals(t.card) && !t.voided).mapToLong(t -> t.amount).sum();
    }

    private Reply approved(String tag, Transaction transaction, long amount) {
        String authorization = String.format("%06d", Math.floorMod((transaction.id + transaction.card).hashCode(), 1000000));
        return new Reply(tag, APPROVED, "Successful Request").put("AuthorizationCode", authorization)
                .put("ReferenceNumber", transaction.id).put("GatewayTransID", transaction.id)
                .put("AuthorizedAmount", amount).put("OriginalAmount", Math.abs(transaction.amount))
                .put("GatewayResult", APPROVED).put("GatewayMessage", "A01 - Approved").put("InternalMessage", "Approved")
                .put("TransactionDate", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)).put("BatchID", batch)
                .put("TransactionType", transaction.kind).put("MaskedPan", transaction.acctType.matches("[CS]") ? null : mask(transaction.card));
    }

    private static Reply declined(String tag, String reason) {
        return new Reply(tag, DECLINED, "Decline").put("GatewayResult", DECLINED).put("GatewayMessage", reason)
                .put("InternalMessage", reason);
    }

    /** The card number and expiry (MMYY) of a request: its account number, token, track 2 or track 1. */
    private String[] card(Element message) {
        String number = text(message, "PaymentAccountNumber");
        String expiry = text(message, "ExpirationDate");
        if (number == null && text(message, "Token") != null) {
            String[] card = tokens.get(text(message, "Token"));
            if (card == null) {
                throw new IllegalArgumentException("Unknown token");
            }
            return card.clone();
        }
        for (Matcher track : new Matcher[] { TRACK2.matcher(or(text(message, "Track2"), "")),
                TRACK1.matcher(or(text(message, "Track1"), "")) }) {
            if (number == null && track.find()) {
                number = track.group(1);
                expiry = track.group(2).substring(2) + track.group(2).substring(0, 2);
            }
        }
        if (number == null) {
            throw new IllegalArgumentException("Card data is required");
        }
        return new String[] { number, expiry };
    }

    /** Why a card is refused: its number fails the Luhn check, or its expiry (MMYY) is missing or past. */
    private static String cardRefusal(String[] card) {
        int sum = 0;
        for (int i = 0; i < card[0].length(); i++) {
            int digit = card[0].charAt(card[0].length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
        }
        if (!card[0].matches("\\d{12,19}") || sum % 10 != 0) {
            return "Invalid card number";
        }
        if (card[1] == null || !card[1].matches("(0[1-9]|1[0-2])\\d\\d")
                || YearMonth.of(2000 + Integer.parseInt(card[1].substring(2)), Integer.parseInt(card[1].substring(0, 2)))
                        .isBefore(YearMonth.now())) {
            return "Expired card";
        }
        return null;
    }

    private static int abaSum(String routing) {
        int[] weights = { 3, 7, 1 };
        int sum = 0;
        for (int i = 0; i < 9; i++) {
            sum += (routing.charAt(i) - '0') * weights[i % 3];
        }
        return sum;
    }

    private static long amount(Element message) {
        String amount = text(message, "Amount");
        if (amount == null || !amount.matches("\\d+") || Long.parseLong(amount) <= 0) {
            throw new IllegalArgumentException("Amount is required, in cents");
        }
        return Long.parseLong(amount);
    }

    private static String cardType(String number) {
        return number.startsWith("4") ? "Visa" : number.matches("5[1-5].*|2[2-7].*") ? "Mastercard"
                : number.matches("3[47].*") ? "American Express" : number.startsWith("6") ? "Discover" : "Other";
    }

    private static String mask(String number) {
        return number.length() < 10 ? number : number.substring(0, 6) + "*".repeat(number.length() - 10)
                + number.substring(number.length() - 4);
    }

    private static String or(String value, String otherwise) {
        return value == null || value.isEmpty() ? otherwise : value;
    }

    private static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static Element child(Element parent, String name) {
        for (Node node = parent == null ? null : parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && name.equals(node.getLocalName())) {
                return (Element) node;
            }
        }
        return null;
    }

    /** The text of the child element of that name; null when it is missing or empty. */
    private static String text(Element parent, String name) {
        Element element = child(parent, name);
        return element == null || element.getTextContent().trim().isEmpty() ? null : element.getTextContent().trim();
    }

    private static void element(StringBuilder xml, String name, Object value) {
        if (value != null) {
            xml.append('<').append(name).append('>').append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")
                    .replace(">", "&gt;")).append("</").append(name).append('>');
        }
    }
}
