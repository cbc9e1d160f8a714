/*
 * A plain stand-in for the billing service's dispatch and processing servers, which can't be had here.
 * It is written from the requests the payment controller's APIClient sends and the answers it reads:
 * a small HTTP server on the loopback address (ephemeral port) that reads the multipart "Request" part
 * (with the "Login"/"Signature" parts and byte parts such as "Sign" and "Photo") and answers each method
 * in the shape {"Method":[{"Name":…,"Result":{"Error":{"Code":…,"Message":…},…}}]}.
 * Everything it answers is computed from the requests it has received; transactions and schedules
 * live in memory for the life of the server.
 */
package paymentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentServer {

    /** Error codes of this stand-in. 5021 is the code the controller treats as "cancellation period over". */
    public static final int OK = 0, BAD_REQUEST = 1, NOT_AUTHORIZED = 2, UNKNOWN_METHOD = 3,
            UNKNOWN_TRANSACTION = 4, WRONG_STATE = 5, DECLINED = 6, CANCEL_TIMEOUT = 5021;
    /** EMVResultCode that Payment.EMVConfirm takes as the card's approval; any other number is a decline. */
    public static final int EMV_APPROVED = 0;
    public static final int PAGE_SIZE = 20;
    private static final int MAX_STEPS = 120;
    private static final int SUCCESS = 1, REVERSE = 2, REVERSED = 3, DECLINED_MODE = 0, PAYMENT_OK_SUBSTATE = 411;
    private static final Map<String, Object[]> CURRENCIES = new HashMap<>(); // id -> {exponent, sign}
    static {
        CURRENCIES.put("RUB", new Object[]{2, "\u20BD"});
        CURRENCIES.put("VND", new Object[]{0, "\u20AB"});
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String url;
    private final Map<String, JSONObject> transactions = new LinkedHashMap<>(); // ID -> transaction, oldest first
    private final Map<String, String> owners = new HashMap<>();                // ID -> login
    private final Map<Integer, JSONObject> schedules = new HashMap<>();
    private final Map<Integer, String> scheduleOwners = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();                 // "sign/ID", "photo/ID"
    private final Map<String, Long> paidAt = new HashMap<>();
    private long cancelWindowMillis = 24L * 60 * 60 * 1000;
    private int nextScheduleId = 1;

    private PaymentServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
        url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + http.getAddress().getPort() + "/";
    }

    /** Starts a server on the loopback address and an ephemeral port. */
    public static PaymentServer start() throws IOException {
        return new PaymentServer();
    }

    /** Base URL; it serves both dispatch (Dispatch.GetServer answers this URL) and processing, on any path. */
    public String getUrl() {
        return url;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** How long after a payment a Cancel is accepted; later ones get CANCEL_TIMEOUT (a Return is still accepted). */
    public synchronized void setCancelWindowMillis(long millis) {
        cancelWindowMillis = millis;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JSONArray answers = new JSONArray();
        try {
            String path = ex.getRequestURI().getPath();
            if ("GET".equals(ex.getRequestMethod())) {
                byte[] file;
                synchronized (this) { file = files.get(path.substring(1)); }
                reply(ex, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
                return;
            }
            Map<String, byte[]> parts = parseMultipart(readAll(ex.getRequestBody()), ex.getRequestHeaders().getFirst("Content-Type"));
            JSONObject request = new JSONObject(text(parts.get("Request")));
            JSONArray methods = request.getJSONArray("Method");
            JSONObject params = request.optJSONObject("Params");
            for (int i = 0; i < methods.length(); i++) {
                JSONObject method = methods.getJSONObject(i);
                String name = method.optString("Name");
                JSONObject args = method.optJSONObject("Args");
                JSONObject result;
                try {
                    result = call(name, args == null ? new JSONObject() : args, params == null ? new JSONObject() : params, parts);
                } catch (Refusal r) {
                    result = error(r.code, r.getMessage());
                    if (r.validation != null)
                        result.put("Validation", r.validation);
                }
                answers.put(new JSONObject().put("Name", name).put("Result", result));
            }
        } catch (Exception e) {
            status = 400;
            try {
                answers = new JSONArray().put(new JSONObject().put("Name", "").put("Result", error(BAD_REQUEST, "Malformed request: " + e.getMessage())));
            } catch (JSONException ignored) {
            }
        }
        String body;
        try {
            body = new JSONObject().put("Method", answers).toString();
        } catch (JSONException e) {
            body = "{}";
        }
        reply(ex, status, body.getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static void reply(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** multipart/form-data: part name -> bytes. */
    static Map<String, byte[]> parseMultipart(byte[] body, String contentType) {
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!bm.find())
            throw new IllegalArgumentException("not multipart/form-data");
        byte[] delim = ("--" + bm.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;                                        // closing delimiter
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n").concat(new String(delim, StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || next < 0)
                throw new IllegalArgumentException("truncated multipart body");
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            Matcher nm = Pattern.compile("(?i)content-disposition:[^\r\n]*?\\bname=\"([^\"]*)\"").matcher(headers);
            if (nm.find()) {
                byte[] value = new byte[next - headersEnd - 4];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                parts.put(nm.group(1), value);
            }
            pos = next + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    private static String text(byte[] b) {
        if (b == null)
            throw new IllegalArgumentException("no Request part");
        return new String(b, StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- methods

    private synchronized JSONObject call(String name, JSONObject args, JSONObject params, Map<String, byte[]> parts) throws JSONException {
        if ("Dispatch.GetServer".equals(name))
            return dispatch(args);
        String login = login(parts);
        switch (name) {
            case "Payment.Submit": return paymentSubmit(login, args, params, parts);
            case "Payment.EMVConfirm": return emvConfirm(login, args);
            case "Payment.Adjust": return adjust(login, args, parts, false);
            case "Reverse.Adjust": return adjust(login, args, parts, true);
            case "Payment.SubmitFiscal": return submitFiscal(login, args);
            case "Reverse.Submit": return reverse(login, args, params);
            case "Report.History": return history(login, args);
            case "ScheduleStep.Get": return scheduleSteps(args);
            case "Schedule.Submit": return scheduleSubmit(login, args, parts);
            case "Schedule.Adjust": return scheduleAdjust(login, args, parts);
            default: throw new Refusal(UNKNOWN_METHOD, "Unknown method " + name);
        }
    }

    private JSONObject dispatch(JSONObject args) throws JSONException {
        if (!args.optString("EmailHash").matches("[0-9A-Fa-f]{32}"))
            throw new Refusal(BAD_REQUEST, "EmailHash is missing or not an MD5 hash");
        if (args.optString("ComponentType").isEmpty())
            throw new Refusal(BAD_REQUEST, "ComponentType is missing");
        JSONObject host = new JSONObject().put("URL", url);
        if (args.has("Instance"))
            host.put("Instance", args.getString("Instance"));
        return ok().put("Hosts", new JSONArray().put(host));
    }

    /** Processing methods need the account's Login and the request Signature (an MD5 of the request and password). */
    private static String login(Map<String, byte[]> parts) {
        String login = parts.containsKey("Login") ? new String(parts.get("Login"), StandardCharsets.UTF_8).trim() : "";
        String signature = parts.containsKey("Signature") ? new String(parts.get("Signature"), StandardCharsets.UTF_8).trim() : "";
        if (login.isEmpty() || !signature.matches("[0-9A-Fa-f]{32}"))
            throw new Refusal(NOT_AUTHORIZED, "Not authorized: Login and Signature are required");
        return login;
    }

    private JSONObject paymentSubmit(String login, JSONObject args, JSONObject params, Map<String, byte[]> parts) throws JSONException {
        double amount = positiveAmount(args, "Amount");
        String currency = args.optString("CurrencyID");
        if (!CURRENCIES.containsKey(currency))
            throw new Refusal(BAD_REQUEST, currency.isEmpty() ? "CurrencyID is missing" : "Unknown currency " + currency);
        int inputType = args.optInt("InputType", -1);
        if (inputType != 2 && inputType != 3 && inputType != 4 && inputType != 10)
            throw new Refusal(BAD_REQUEST, "InputType is missing or unknown");
        JSONObject card = null;
        if (inputType != 10) {
            String readerData = args.optString("ReaderData");
            if (readerData.isEmpty() || args.optString("ReaderType").isEmpty())
                throw new Refusal(BAD_REQUEST, "ReaderType and ReaderData are required for a card payment");
            card = card(readerData);
            if (card != null && card.has("EXP") && expired(card.getString("EXP")))
                throw new Refusal(DECLINED, "Declined: card expired");
        }
        JSONArray products = args.optJSONArray("Products");
        if (products != null)
            for (int i = 0; i < products.length(); i++) {
                JSONArray fields = products.getJSONObject(i).optJSONArray("Fields");
                for (int j = 0; fields != null && j < fields.length(); j++) {
                    String guid = fields.getJSONObject(j).optString("ImageBytesGuid");
                    if (!guid.isEmpty() && !parts.containsKey(guid))
                        throw new Refusal(BAD_REQUEST, "Image bytes " + guid + " are missing");
                }
            }

        boolean emv = inputType == 3 || inputType == 4;
        boolean twoStep = emv && args.optInt("SingleStepAuthMode", 0) != 1;
        String id = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
        JSONObject tx = new JSONObject()
                .put("ID", id)
                .put("ClientTransactionID", args.optString("TransactionID"))
                .put("Date", now())
                .put("Operation", "Payment")
                .put("Description", args.optString("Description"))
                .put("CurrencyID", currency)
                .put("Amount", amount)
                .put("AmountEff", amount)
                .put("InputType", inputType)
                .put("TerminalName", terminalName(login))
                .put("Invoice", String.format(Locale.ENGLISH, "%06d", transactions.size() + 1))
                .put("Format", format(currency, amount));
        if (products != null)
            tx.put("Products", products);
        if (card != null)
            tx.put("Card", card);
        if (card != null && card.has("CardholderName"))
            tx.put("CardholderName", card.getString("CardholderName"));
        if (params.has("Latitude") && params.has("Longitude"))
            tx.put("Latitude", params.getDouble("Latitude")).put("Longitude", params.getDouble("Longitude"));
        if (inputType != 10)
            tx.put("AcquirerApprovalCode", id.replace("-", "").substring(0, 6));
        byte[] photo = parts.get("Photo");
        tx.put("HasPhoto", photo != null);
        if (photo != null) {
            files.put("photo/" + id, photo);
            tx.put("PhotoUrl", url + "photo/" + id);
        }
        tx.put("HasSignature", false);
        setState(tx, twoStep ? -1 : SUCCESS);
        transactions.put(id, tx);
        owners.put(id, login);
        paidAt.put(id, System.currentTimeMillis());

        JSONObject result = ok().put("Transaction", view(tx)).put("TerminalName", tx.getString("TerminalName"));
        if (emv) {
            String approval = tx.getString("AcquirerApprovalCode");
            result.put("EMVOnlineProcessingResult", "8A023030" + "8906" + hex(approval));
            result.put("EMVData", new JSONObject().put("8A", "3030").put("89", hex(approval)));
            result.put("RequireSignature", JSONObject.NULL);         // the card's verification decides
        } else {
            result.put("RequireSignature", inputType == 2);
        }
        return result;
    }

    private JSONObject emvConfirm(String login, JSONObject args) throws JSONException {
        JSONObject tx = find(login, args);
        Object code = args.opt("EMVResultCode");
        if (!(code instanceof Number))
            throw new Refusal(BAD_REQUEST, "EMVResultCode is missing");
        int resultCode = ((Number) code).intValue();
        tx.put("EMVResultCode", resultCode);
        if (args.has("batchData"))
            tx.put("BatchData", args.getString("batchData"));
        if (resultCode != EMV_APPROVED) {
            setState(tx, DECLINED_MODE);
            throw new Refusal(DECLINED, "Declined by the card (EMV result " + resultCode + ")");
        }
        if (tx.optInt("DisplayMode", -1) == DECLINED_MODE)
            throw new Refusal(WRONG_STATE, "Transaction was declined");
        if (!tx.has("DisplayMode"))
            setState(tx, SUCCESS);
        return ok().put("Transaction", view(tx)).put("TerminalName", tx.getString("TerminalName"));
    }

    private JSONObject adjust(String login, JSONObject args, Map<String, byte[]> parts, boolean reverse) throws JSONException {
        JSONObject tx = find(login, args);
        if (reverse && "Payment".equals(tx.getString("Operation"))) {
            JSONObject latest = null;                         // a payment's ID stands for its latest reversal
            for (JSONObject t : transactions.values())
                if (tx.getString("ID").equals(t.optString("ParentID")))
                    latest = t;
            if (latest == null)
                throw new Refusal(WRONG_STATE, "Transaction " + tx.getString("ID") + " has no reversal");
            tx = latest;
        } else if (!reverse && !"Payment".equals(tx.getString("Operation")))
            throw new Refusal(WRONG_STATE, "Transaction " + tx.getString("ID") + " is a reversal: use Reverse.Adjust");
        String email = args.optString("ReceiptEmail"), phone = args.optString("ReceiptPhone");
        byte[] sign = parts.get("Sign");
        if (email.isEmpty() && phone.isEmpty() && sign == null)
            throw new Refusal(BAD_REQUEST, "Nothing to adjust: ReceiptEmail, ReceiptPhone or Sign is required");
        if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+"))
            throw new Refusal(BAD_REQUEST, "ReceiptEmail is not an e-mail address");
        if (!phone.isEmpty() && !phone.matches("\\+?[0-9 ()-]{5,20}"))
            throw new Refusal(BAD_REQUEST, "ReceiptPhone is not a phone number");
        if (!email.isEmpty())
            tx.put("ReceiptEmail", email);
        if (!phone.isEmpty())
            tx.put("ReceiptPhone", phone);
        if (sign != null)
            attachSignature(tx, tx.getString("ID"), sign);
        return ok().put("Transaction", view(tx));
    }

    private JSONObject submitFiscal(String login, JSONObject args) throws JSONException {
        JSONObject tx = find(login, args);
        JSONObject fiscal = new JSONObject();
        for (String key : new String[]{"FiscalPrinterSN", "FiscalShift", "FiscalCryptoVerifCode", "FiscalDocSN"}) {
            if (!(args.opt(key) instanceof Number) || args.getInt(key) < 0)
                throw new Refusal(BAD_REQUEST, key + " is missing or negative");
            fiscal.put(key, args.getInt(key));
        }
        tx.put("Fiscal", fiscal);
        return ok().put("Transaction", view(tx));
    }

    private JSONObject reverse(String login, JSONObject args, JSONObject params) throws JSONException {
        JSONObject tx = find(login, args);
        String id = tx.getString("ID");
        String mode = args.optString("Mode");
        if (!mode.equals("Cancel") && !mode.equals("Return"))
            throw new Refusal(BAD_REQUEST, "Mode must be Cancel or Return");
        if (!"Payment".equals(tx.getString("Operation")) || tx.optInt("DisplayMode", -1) != SUCCESS)
            throw new Refusal(WRONG_STATE, "Transaction " + id + " cannot be reversed (" + tx.optString("Status") + ")");
        int inputType = args.optInt("InputType", -1);
        if (inputType == 2 && args.optString("ReaderData").isEmpty())
            throw new Refusal(BAD_REQUEST, "ReaderData is required for a card reversal");
        if (inputType == 10 && tx.getInt("InputType") != 10)
            throw new Refusal(BAD_REQUEST, "Transaction " + id + " was not paid in cash");
        double left = tx.getDouble("AmountEff");
        double amount = left;
        if (args.optBoolean("PartialReverse", false)) {
            amount = positiveAmount(args, "Amount");
            if (amount > left + 1e-9)
                throw new Refusal(WRONG_STATE, "Amount " + amount + " exceeds the amount left, " + left);
        }
        if (mode.equals("Cancel") && System.currentTimeMillis() - paidAt.get(id) >= cancelWindowMillis)
            throw new Refusal(CANCEL_TIMEOUT, "The cancellation period is over: return the payment instead");

        left = round(left - amount);
        tx.put("AmountEff", left);
        tx.put("AmountReversed", round(tx.getDouble("Amount") - left));
        setState(tx, left <= 0 ? REVERSED : SUCCESS);
        if (left > 0)
            tx.put("Status", "PartiallyReversed");

        String rid = UUID.randomUUID().toString().toUpperCase(Locale.ENGLISH);
        JSONObject rev = new JSONObject()
                .put("ID", rid).put("ParentID", id).put("Date", now()).put("Operation", mode)
                .put("Description", tx.optString("Description")).put("CurrencyID", tx.getString("CurrencyID"))
                .put("Amount", amount).put("AmountEff", amount).put("InputType", tx.getInt("InputType"))
                .put("TerminalName", tx.getString("TerminalName")).put("Invoice", tx.getString("Invoice"))
                .put("Format", format(tx.getString("CurrencyID"), amount))
                .put("HasPhoto", false).put("HasSignature", false);
        if (tx.has("Card"))
            rev.put("Card", tx.getJSONObject("Card"));
        if (params.has("Latitude") && params.has("Longitude"))
            rev.put("Latitude", params.getDouble("Latitude")).put("Longitude", params.getDouble("Longitude"));
        setState(rev, REVERSE);
        transactions.put(rid, rev);
        owners.put(rid, login);
        return ok().put("Transaction", view(rev)).put("TerminalName", rev.getString("TerminalName"))
                .put("RequireSignature", tx.getInt("InputType") != 10);
    }

    private JSONObject history(String login, JSONObject args) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : transactions.entrySet())
            if (login.equals(owners.get(e.getKey())))
                mine.add(e.getValue());
        Collections.reverse(mine);                            // newest first
        JSONArray out = new JSONArray();
        if (args.has("ID")) {
            out.put(view(find(login, args.getString("ID"))));
            return ok().put("Transactions", out);
        }
        if (!args.has("Page"))
            throw new Refusal(BAD_REQUEST, "Page or ID is required");
        String search = args.has("Search") ? args.getString("Search").toLowerCase(Locale.ROOT) : null;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : mine)
            if (search == null || search.isEmpty() || matches(t, search))
                found.add(t);
        int page = Math.max(1, args.optInt("Page", 1));       // pages count from 1; 0 reads as the first page
        for (int i = (page - 1) * PAGE_SIZE; i < Math.min(found.size(), page * PAGE_SIZE); i++)
            out.put(view(found.get(i)));
        return ok().put("Transactions", out).put("Page", page)
                .put("PageCount", (found.size() + PAGE_SIZE - 1) / PAGE_SIZE).put("Total", found.size());
    }

    private static boolean matches(JSONObject t, String search) {
        JSONObject card = t.optJSONObject("Card");
        String hay = (t.optString("ID") + " " + t.optString("Description") + " " + t.optString("Invoice") + " "
                + t.optString("Amount") + " " + (card == null ? "" : card.optString("PANMasked"))).toLowerCase(Locale.ROOT);
        return hay.contains(search);
    }

    private JSONObject scheduleSteps(JSONObject args) throws JSONException {
        double amount = positiveAmount(args, "Amount");
        List<LocalDate> dates = steps(args);
        JSONArray steps = new JSONArray();
        for (LocalDate d : dates)
            steps.put(new JSONObject().put("DateTry", d.toString()).put("Amount", amount));
        return ok().put("Amount", round(amount * dates.size())).put("Steps", steps);
    }

    private JSONObject scheduleSubmit(String login, JSONObject args, Map<String, byte[]> parts) throws JSONException {
        double amount = positiveAmount(args, "Amount");
        if (args.optString("ReaderType").isEmpty() || args.optString("ReaderData").isEmpty())
            throw new Refusal(BAD_REQUEST, "ReaderType and ReaderData are required for a regular payment");
        List<LocalDate> dates = steps(args);
        JSONArray steps = new JSONArray();
        for (int i = 0; i < dates.size(); i++)
            steps.put(new JSONObject().put("ID", i + 1).put("DateTry", dates.get(i).toString()).put("Amount", amount).put("State", "Planned"));
        int id = nextScheduleId++;
        JSONObject schedule = new JSONObject()
                .put("ID", id).put("Type", args.getString("Type"))
                .put("Description", args.optString("Description")).put("Amount", amount)
                .put("TotalAmount", round(amount * dates.size())).put("Steps", steps)
                .put("StartDate", dates.get(0).toString()).put("EndDate", dates.get(dates.size() - 1).toString())
                .put("Count", dates.size()).put("State", "Active").put("Created", now())
                .put("InputType", args.optInt("InputType", 2)).put("HasSignature", false)
                .put("HasPhoto", parts.containsKey("Photo"));
        JSONObject card = card(args.getString("ReaderData"));
        if (card != null)
            schedule.put("Card", card);
        for (String key : new String[]{"ReceiptEmail", "ReceiptPhone", "Products"})
            if (args.has(key))
                schedule.put(key, args.get(key));
        if (parts.containsKey("Photo")) {
            files.put("photo/schedule-" + id, parts.get("Photo"));
            schedule.put("PhotoUrl", url + "photo/schedule-" + id);
        }
        schedules.put(id, schedule);
        scheduleOwners.put(id, login);
        return ok().put("Schedule", schedule).put("TerminalName", terminalName(login));
    }

    private JSONObject scheduleAdjust(String login, JSONObject args, Map<String, byte[]> parts) throws JSONException {
        if (!(args.opt("ID") instanceof Number))
            throw new Refusal(BAD_REQUEST, "ID is missing");
        JSONObject schedule = schedules.get(args.getInt("ID"));
        if (schedule == null || !login.equals(scheduleOwners.get(args.getInt("ID"))))
            throw new Refusal(UNKNOWN_TRANSACTION, "Unknown schedule " + args.getInt("ID"));
        byte[] sign = parts.get("Sign");
        if (sign == null)
            throw new Refusal(BAD_REQUEST, "Nothing to adjust: Sign is required");
        attachSignature(schedule, "schedule-" + schedule.getInt("ID"), sign);
        return ok().put("Schedule", schedule);
    }

    // ---------------------------------------------------------------- schedule dates

    /** The dates of a schedule request (ScheduleStep.Get, Schedule.Submit); refuses with Validation messages. */
    private static List<LocalDate> steps(JSONObject args) throws JSONException {
        List<String> problems = new ArrayList<>();
        String type = args.optString("Type");
        LocalDate today = LocalDate.now();
        LocalDate start = date(args, "start", problems);
        LocalDate end = date(args, "End", problems);
        int endType = args.optInt("EndType", -1);
        int count = args.optInt("Count", 0);
        int day = args.optInt("Day", 0);
        List<LocalDate> dates = new ArrayList<>();
        if (!type.equals("arbitraryDates")) {
            if (start == null && !args.has("start"))
                problems.add("Start date is missing");
            else if (start != null && start.isBefore(today))
                problems.add("Start date " + start + " is in the past");
            if (!type.equals("delayedOnce")) {
                if (endType == 0 && count < 1)
                    problems.add("Count must be at least 1");
                else if (endType == 1 && end == null)
                    problems.add("End date is missing");
                else if (endType == 1 && start != null && end.isBefore(start))
                    problems.add("End date " + end + " is before the start date " + start);
                else if (endType != 0 && endType != 1)
                    problems.add("EndType must be 0 (by count) or 1 (by date)");
            }
        }
        switch (type) {
            case "delayedOnce": {
                LocalDate run = args.has("Run") ? date(args, "Run", problems) : start;
                if (run != null)
                    dates.add(run);
                break;
            }
            case "arbitraryDates": {
                JSONArray runs = args.optJSONArray("Runs");
                if (runs == null || runs.length() == 0)
                    problems.add("Runs is missing");
                for (int i = 0; runs != null && i < runs.length(); i++) {
                    try {
                        LocalDate d = LocalDate.parse(runs.getString(i));
                        if (d.isBefore(today))
                            problems.add("Date " + d + " is in the past");
                        dates.add(d);
                    } catch (DateTimeParseException e) {
                        problems.add("Date " + runs.getString(i) + " is not yyyy-MM-dd");
                    }
                }
                Collections.sort(dates);
                break;
            }
            case "weekly": {
                int dow = args.optInt("DayOfWeek", -1);          // java.util.Calendar numbering: 1 = Sunday … 7 = Saturday
                if (dow < 1 || dow > 7)
                    problems.add("DayOfWeek must be 1 (Sunday) to 7 (Saturday)");
                else if (problems.isEmpty() && start != null) {
                    LocalDate first = start;
                    while (first.getDayOfWeek() != DayOfWeek.of((dow + 5) % 7 + 1))
                        first = first.plusDays(1);
                    for (int k = 0; ; k++)
                        if (!add(dates, first.plusWeeks(k), start, end, endType, count))
                            break;
                }
                break;
            }
            case "monthly":
            case "quarterly":
            case "annual": {
                int step = type.equals("monthly") ? 1 : type.equals("quarterly") ? 3 : 12;
                int month = type.equals("monthly") ? 1 : args.optInt(type.equals("quarterly") ? "MonthNumber" : "Month", 0);
                if (day < 1 || day > 32)
                    problems.add("Day must be 1 to 31, or 32 for the last day of the month");
                if (month < 1 || month > step)
                    problems.add(type.equals("quarterly") ? "MonthNumber must be 1 to 3" : "Month must be 1 to 12");
                if (problems.isEmpty() && start != null) {
                    // the period (month, quarter or year) that holds the start date, then the month within it
                    YearMonth ym = YearMonth.from(start).withMonth(((start.getMonthValue() - 1) / step) * step + 1).plusMonths(month - 1);
                    for (int k = 0; ; k++) {
                        YearMonth m = ym.plusMonths((long) k * step);
                        LocalDate d = m.atDay(Math.min(day, m.lengthOfMonth()));
                        if (d.isBefore(start))
                            continue;
                        if (!add(dates, d, start, end, endType, count))
                            break;
                    }
                }
                break;
            }
            default:
                problems.add(type.isEmpty() ? "Type is missing" : "Unknown schedule type " + type);
        }
        if (problems.isEmpty() && dates.isEmpty())
            problems.add("The schedule has no payment dates");
        if (dates.size() > MAX_STEPS)
            problems.add("The schedule has more than " + MAX_STEPS + " payment dates");
        if (!problems.isEmpty()) {
            JSONArray validation = new JSONArray();
            for (String p : problems)
                validation.put(new JSONObject().put("Message", p));
            throw new Refusal(BAD_REQUEST, "Schedule refused", validation);
        }
        return dates;
    }

    /** Adds d unless the schedule's end is reached; false once no more dates follow. */
    private static boolean add(List<LocalDate> dates, LocalDate d, LocalDate start, LocalDate end, int endType, int count) {
        if (endType == 0 && dates.size() >= count || endType == 1 && d.isAfter(end) || dates.size() > MAX_STEPS)
            return false;
        dates.add(d);
        return true;
    }

    private static LocalDate date(JSONObject args, String key, List<String> problems) throws JSONException {
        if (!args.has(key))
            return null;
        try {
            return LocalDate.parse(args.getString(key));
        } catch (DateTimeParseException e) {
            problems.add(key + " is not a yyyy-MM-dd date");
            return null;
        }
    }

    // ---------------------------------------------------------------- helpers

    private JSONObject find(String login, JSONObject args) {
        return find(login, args.optString("TransactionID"));
    }

    private JSONObject find(String login, String id) {
        if (id.isEmpty())
            throw new Refusal(BAD_REQUEST, "TransactionID is missing");
        JSONObject tx = transactions.get(id);
        if (tx == null || !login.equals(owners.get(id)))
            throw new Refusal(UNKNOWN_TRANSACTION, "Unknown transaction " + id);
        return tx;
    }

    /** A copy of the transaction with the reversal flags as they stand now. */
    private JSONObject view(JSONObject tx) throws JSONException {
        JSONObject v = new JSONObject(tx.toString());
        boolean payment = "Payment".equals(tx.optString("Operation")) && tx.optInt("DisplayMode", -1) == SUCCESS;
        Long paid = paidAt.get(tx.getString("ID"));
        boolean inWindow = paid != null && System.currentTimeMillis() - paid < cancelWindowMillis;
        boolean untouched = tx.optDouble("AmountEff") == tx.optDouble("Amount");
        v.put("CanCancel", payment && inWindow && untouched).put("CanCancelPartial", payment && inWindow)
                .put("CanReturn", payment).put("CanReturnPartial", payment);
        return v;
    }

    private static void setState(JSONObject tx, int mode) throws JSONException {
        String[] names = {"Declined", "Success", "Reverse", "Reversed"};
        if (mode < 0) {                                       // authorised online, waiting for the card's confirmation
            tx.remove("DisplayMode");
            tx.put("Substate", 0).put("Status", "Authorized").put("StateDisplay", "Authorized");
            return;
        }
        tx.put("DisplayMode", mode).put("Status", names[mode]).put("StateDisplay", names[mode])
                .put("Substate", mode == SUCCESS ? PAYMENT_OK_SUBSTATE : 0);
    }

    private void attachSignature(JSONObject item, String key, byte[] sign) throws JSONException {
        files.put("sign/" + key, sign);
        item.put("HasSignature", true).put("SignatureUrl", url + "sign/" + key);
    }

    private static JSONObject format(String currency, double amount) throws JSONException {
        int e = (Integer) CURRENCIES.get(currency)[0];
        String sign = (String) CURRENCIES.get(currency)[1];
        String plain = String.format(Locale.ENGLISH, "%,." + e + "f", amount).replace(',', ' ');
        return new JSONObject().put("CurrencyE", e).put("CurrencySign", sign).put("CurrencySignSafe", currency)
                .put("AmountFormatWithoutCurrency", plain).put("AmountFormat", plain + " " + sign);
    }

    private static double positiveAmount(JSONObject args, String key) {
        double amount = args.optDouble(key, Double.NaN);
        if (Double.isNaN(amount) || amount <= 0)
            throw new Refusal(BAD_REQUEST, key + " must be a positive number");
        return amount;
    }

    /** Card number, optional name and expiry (YYMM): EMV tag 57 (track 2 equivalent, hex) or a magnetic track 1/2. */
    private static final Pattern TAG57 = Pattern.compile("57[0-9A-Fa-f]{2}(\\d{12,19})[Dd](\\d{4})");
    private static final Pattern TRACK = Pattern.compile("(?:^|[;%B])(\\d{12,19})[=^D](?:([^^]*)\\^)?(\\d{4})");

    /** Card details from the reader data, or null when it holds no card number. */
    static JSONObject card(String readerData) throws JSONException {
        Matcher m = TAG57.matcher(readerData);
        boolean emv = m.find();
        if (!emv && !(m = TRACK.matcher(readerData)).find())
            return null;
        String pan = m.group(1), exp = m.group(emv ? 2 : 3), name = emv || m.group(2) == null ? "" : m.group(2).trim();
        JSONObject card = new JSONObject().put("IIN", pan.substring(0, 6)).put("BINID", pan.substring(0, 6))
                .put("PANEnding", pan.substring(pan.length() - 4))
                .put("PANMasked", pan.substring(0, 6) + "*".repeat(pan.length() - 10) + pan.substring(pan.length() - 4))
                .put("EXP", exp.substring(2) + "/" + exp.substring(0, 2));   // YYMM on the card, MM/YY here
        if (!name.isEmpty())
            card.put("CardholderName", name);
        return card;
    }

    private static boolean expired(String mmYY) {
        YearMonth exp = YearMonth.of(2000 + Integer.parseInt(mmYY.substring(3)), Integer.parseInt(mmYY.substring(0, 2)));
        return exp.isBefore(YearMonth.now());
    }

    private static String terminalName(String login) {
        return "T" + md5(login.toLowerCase(Locale.ROOT)).substring(0, 7);
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ENGLISH).format(new Date());
    }

    private static double round(double v) {
        return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
    }

    private static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.ISO_8859_1))
            b.append(String.format("%02X", c));
        return b.toString();
    }

    private static String md5(String s) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte c : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02X", c));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject ok() throws JSONException {
        return error(OK, "");
    }

    private static JSONObject error(int code, String message) throws JSONException {
        return new JSONObject().put("Error", new JSONObject().put("Code", code).put("Message", message));
    }

    /** A method's refusal: becomes its Result's Error (and Validation). */
    private static class Refusal extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final JSONArray validation;

        Refusal(int code, String message) {
            this(code, message, null);
        }

        Refusal(int code, String message, JSONArray validation) {
            super(message);
            this.code = code;
            this.validation = validation;
        }
    }
}
