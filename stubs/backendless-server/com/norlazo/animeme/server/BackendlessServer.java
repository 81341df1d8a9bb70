/*
 * Stand-in for the Backendless server: a small replacement of the hosted service that the app's SDK
 * (com.backendless:backendless:3.0.20.1) talks to, for running and testing the app here.
 * It answers the SDK's AMF remote calls (users, data, files) over HTTP on 127.0.0.1, keeps the rows in an
 * H2 database in the data folder (first filled from seed.sql beside this file) and the uploaded files beside it.
 * Start: java -cp <test class path> com.norlazo.animeme.server.BackendlessServer <port> <dataDir>
 * (from the project folder, which holds stubs/backendless-server/seed.sql).
 */
package com.norlazo.animeme.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.h2.tools.RunScript;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import weborb.config.ORBConfig;
import weborb.message.Body;
import weborb.message.Header;
import weborb.message.Message;
import weborb.reader.AnonymousObject;
import weborb.reader.ArrayType;
import weborb.reader.CacheableAdaptingTypeWrapper;
import weborb.reader.MessageDataReader;
import weborb.reader.NamedObject;
import weborb.types.IAdaptingType;
import weborb.util.io.Serializer;
import weborb.util.log.Log;
import weborb.v3types.AckMessage;
import weborb.v3types.BodyHolder;
import weborb.v3types.ErrMessage;

/**
 * Answers the Backendless SDK's AMF remote calls and its file requests over HTTP, using one H2
 * connection and a folder of files. handle sends paths ending in /binary to remoteCall, which
 * reads the weborb message, flattens it into maps and lists with plain, dispatches on the
 * operation name in invoke, and wraps the result or a Fault in an AMF acknowledgement or error
 * message. Data operations create tables and columns on demand from the entity's properties, so
 * each table's schema follows what has been saved. Login tokens exist only in the in-memory
 * mTokens map that all calls share. mLastCreated keeps creation times strictly increasing.
 */
@SuppressWarnings("unchecked")
public class BackendlessServer implements HttpHandler {
    private static final String CLASS = "___class";
    private static final String USERS = "Users";
    private static final String TEXT = "VARCHAR_IGNORECASE";

    private final Connection mDb;
    private final File mFiles;
    // user-token -> objectId of the logged-in user
    private final Map<String, String> mTokens = new HashMap<>();
    // creation times are kept distinct, so that rows saved one after another sort in that order
    private long mLastCreated;

    public static void main(String[] args) throws Exception {
        ORBConfig.getORBConfig();
        Log.removeLogger("default");
        File dataDir = new File(args[1]).getAbsoluteFile();
        boolean fresh = !new File(dataDir, "data.mv.db").exists();
        Connection db = DriverManager.getConnection("jdbc:h2:" + new File(dataDir, "data")
                + ";DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE");
        if (fresh) {
            try (FileReader seed = new FileReader("stubs/backendless-server/seed.sql")) {
                RunScript.execute(db, seed);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new BackendlessServer(db, new File(dataDir, "files")));
        server.start();
        System.out.println("Backendless replacement server on http://127.0.0.1:" + args[0] + "/api, data in " + dataDir);
    }

    private BackendlessServer(Connection db, File files) {
        mDb = db;
        mFiles = files;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            byte[] request = exchange.getRequestBody().readAllBytes();
            if (path.endsWith("/binary")) {
                reply(exchange, 200, "application/x-amf", remoteCall(request));
            } else if (path.contains("/files/") && exchange.getRequestMethod().equals("POST")) {
                reply(exchange, 200, "application/json", upload(exchange, path, request));
            } else if (path.contains("/files/") && file(urlPath(path)).isFile()) {
                reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file(urlPath(path)).toPath()));
            } else {
                reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "application/json",
                    ("{\"code\":8000,\"message\":\"" + e + "\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // ---- AMF remote calls

    private byte[] remoteCall(byte[] request) throws Exception {
        Message in = new MessageDataReader().readMessage(new ByteArrayInputStream(request));
        Map<String, Object> call = (Map<String, Object>) plain((IAdaptingType) ((Object[]) in.getRequestBodyData())[0]);
        Map<String, Object> headers = (Map<String, Object>) call.get("headers");
        String userToken = headers == null ? null : (String) headers.get("user-token");
        List<Object> args = (List<Object>) call.get("body");
        AckMessage ack;
        try {
            ack = new AckMessage();
            ack.body = new BodyHolder();
            ack.body.body = invoke(call.get("operation").toString(), args, userToken);
        } catch (Exception e) {
            ErrMessage err = new ErrMessage();
            err.faultCode = e instanceof Fault ? ((Fault) e).mCode : "1000";
            err.faultString = String.valueOf(e.getMessage());
            err.faultDetail = err.faultString;
            ack = err;
        }
        ack.headers = new Hashtable();
        ack.messageId = UUID.randomUUID().toString().toUpperCase();
        ack.correlationId = (String) call.get("messageId");
        ack.timestamp = System.currentTimeMillis();
        Message out = new Message(3f, new Header[0], new Body[]{new Body("/1/onResult", "null", -1, ack)});
        return Serializer.toBytes(out, 1);
    }

    // args begin with application id and version
    private Object invoke(String operation, List<Object> args, String userToken) throws Exception {
        // The application id and version in args 0 and 1 are never checked here, unlike the hosted
        // service, which answers only for the app they name.
        switch (operation) {
            case "register":
                return register((Map<String, Object>) args.get(2));
            case "login":
                return login((String) args.get(2), (String) args.get(3));
            case "update":
                // UserService.update has no table argument
                if (args.size() == 3) {
                    return updateUser((Map<String, Object>) args.get(2));
                }
                return update((String) args.get(2), (Map<String, Object>) args.get(3));
            case "logout":
                // Tokens exist only in this process's map, so a restart forgets every login,
                // unlike the hosted service, whose sessions outlive any single server process.
                mTokens.remove(userToken);
                return null;
            case "create":
                return create((String) args.get(2), (Map<String, Object>) args.get(3), mTokens.get(userToken));
            case "save":
                Map<String, Object> entity = (Map<String, Object>) args.get(3);
                if (entity.get("objectId") != null && row((String) args.get(2), (String) entity.get("objectId")) != null) {
                    return update((String) args.get(2), entity);
                }
                return create((String) args.get(2), entity, mTokens.get(userToken));
            case "find":
                return find((String) args.get(2), (Map<String, Object>) args.get(3));
            case "deleteFileOrDirectory":
                if (!file((String) args.get(2)).delete()) {
                    throw new Fault("6000", "File or directory cannot be found: " + args.get(2));
                }
                return null;
            default:
                // Any operation not listed above, such as deleting a data object, fails here with
                // fault 8000, whereas the hosted service supports it.
                throw new Fault("8000", "Operation not supported by this server: " + operation);
        }
    }

    // Turns what weborb read into maps, lists and plain values; typed objects keep their class name.
    private static Object plain(IAdaptingType value) {
        if (value instanceof CacheableAdaptingTypeWrapper) {
            return plain(((CacheableAdaptingTypeWrapper) value).getType());
        }
        if (value instanceof NamedObject) {
            Map<String, Object> map = (Map<String, Object>) plain(((NamedObject) value).getTypedObject());
            map.put(CLASS, ((NamedObject) value).getObjectName());
            return map;
        }
        if (value instanceof AnonymousObject) {
            Map<String, Object> map = new HashMap<>();
            for (Object entry : ((AnonymousObject) value).getProperties().entrySet()) {
                Map.Entry<String, IAdaptingType> property = (Map.Entry<String, IAdaptingType>) entry;
                map.put(property.getKey(), plain(property.getValue()));
            }
            return map;
        }
        if (value instanceof ArrayType) {
            List<Object> list = new ArrayList<>();
            for (Object item : (Object[]) ((ArrayType) value).getArray()) {
                list.add(plain((IAdaptingType) item));
            }
            return list;
        }
        return value == null ? null : value.defaultAdapt();
    }

    // ---- users

    private Map<String, Object> register(Map<String, Object> user) throws SQLException {
        for (String key : new String[]{"username", "email"}) {
            if (user.get(key) != null && count(USERS, key, user.get(key)) > 0) {
                throw new Fault("3033", "User with the " + key + " '" + user.get(key) + "' already exists.");
            }
        }
        return create(USERS, user, null);
    }

    private Map<String, Object> login(String login, String password) throws SQLException {
        try (PreparedStatement select = mDb.prepareStatement(
                "SELECT \"objectId\" FROM \"Users\" WHERE \"username\" = ? AND \"password\" = ?")) {
            select.setString(1, login);
            select.setString(2, password);
            ResultSet rs = select.executeQuery();
            if (!rs.next()) {
                throw new Fault("3003", "Invalid login or password.");
            }
            Map<String, Object> user = row(USERS, rs.getString(1));
            String token = UUID.randomUUID().toString().toUpperCase();
            mTokens.put(token, rs.getString(1));
            user.put("user-token", token);
            return user;
        }
    }

    private Map<String, Object> updateUser(Map<String, Object> user) throws SQLException {
        user.remove("user-token");
        if (user.get("password") == null) {
            user.remove("password");
        }
        return update(USERS, user);
    }

    // ---- data

    private Map<String, Object> create(String table, Map<String, Object> entity, String ownerId) throws SQLException {
        String objectId = entity.get("objectId") != null ? (String) entity.get("objectId") : UUID.randomUUID().toString().toUpperCase();
        Map<String, Object> values = columnValues(table, entity);
        values.put("objectId", objectId);
        mLastCreated = Math.max(System.currentTimeMillis(), mLastCreated + 1);
        values.put("created", new Timestamp(mLastCreated));
        values.put("ownerId", ownerId);
        List<String> names = new ArrayList<>(values.keySet());
        StringBuilder sql = new StringBuilder("INSERT INTO " + quote(table) + " (");
        for (int i = 0; i < names.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(quote(names.get(i)));
        }
        sql.append(") VALUES (").append("?, ".repeat(names.size() - 1)).append("?)");
        execute(sql.toString(), names, values, null);
        return row(table, objectId);
    }

    private Map<String, Object> update(String table, Map<String, Object> entity) throws SQLException {
        String objectId = (String) entity.get("objectId");
        Map<String, Object> values = columnValues(table, entity);
        values.put("updated", new Timestamp(System.currentTimeMillis()));
        List<String> names = new ArrayList<>(values.keySet());
        StringBuilder sql = new StringBuilder("UPDATE " + quote(table) + " SET ");
        for (int i = 0; i < names.size(); i++) {
            sql.append(i > 0 ? ", " : "").append(quote(names.get(i))).append(" = ?");
        }
        sql.append(" WHERE \"objectId\" = ?");
        if (execute(sql.toString(), names, values, objectId) == 0) {
            throw new Fault("1000", "Entity with the id " + objectId + " cannot be found in " + table);
        }
        return row(table, objectId);
    }

    private int execute(String sql, List<String> names, Map<String, Object> values, String objectId) throws SQLException {
        try (PreparedStatement statement = mDb.prepareStatement(sql)) {
            for (int i = 0; i < names.size(); i++) {
                statement.setObject(i + 1, values.get(names.get(i)));
            }
            if (objectId != null) {
                statement.setString(names.size() + 1, objectId);
            }
            return statement.executeUpdate();
        }
    }

    // The entity's own properties as column values, the table and any new columns made first. A column first
    // seen with only nulls is text until a value of another type arrives.
    private Map<String, Object> columnValues(String table, Map<String, Object> entity) throws SQLException {
        Map<String, String> columns = columns(table);
        if (columns.isEmpty()) {
            ddl("CREATE TABLE " + quote(table) + " (\"objectId\" VARCHAR_IGNORECASE PRIMARY KEY,"
                    + " \"created\" TIMESTAMP, \"updated\" TIMESTAMP, \"ownerId\" VARCHAR_IGNORECASE)");
        }
        Map<String, Object> values = new HashMap<>();
        for (Map.Entry<String, Object> property : entity.entrySet()) {
            String name = property.getKey();
            Object value = property.getValue() instanceof Date ? new Timestamp(((Date) property.getValue()).getTime()) : property.getValue();
            if (name.equals(CLASS) || name.equals("objectId") || name.equals("created") || name.equals("updated")
                    || name.equals("ownerId") || value instanceof Map || value instanceof List) {
                continue;
            }
            String type = sqlType(value);
            if (!columns.containsKey(name)) {
                ddl("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(name) + " " + type);
                columns.put(name, type);
            } else if (value != null && columns.get(name).equals(TEXT) && !type.equals(TEXT) && count(table, name, null) == 0) {
                ddl("ALTER TABLE " + quote(table) + " ALTER COLUMN " + quote(name) + " SET DATA TYPE " + type);
                columns.put(name, type);
            }
            values.put(name, value);
        }
        return values;
    }

    private static String sqlType(Object value) {
        if (value instanceof Boolean) {
            return "BOOLEAN";
        } else if (value instanceof Integer) {
            return "INTEGER";
        } else if (value instanceof Long) {
            return "BIGINT";
        } else if (value instanceof Number) {
            return "DOUBLE PRECISION";
        } else if (value instanceof Date) {
            return "TIMESTAMP";
        }
        return TEXT;
    }

    private void ddl(String ddl) throws SQLException {
        try (PreparedStatement statement = mDb.prepareStatement(ddl)) {
            statement.executeUpdate();
        }
    }

    // Column name -> H2 data type; empty when the table does not exist
    private Map<String, String> columns(String table) throws SQLException {
        Map<String, String> columns = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        try (PreparedStatement select = mDb.prepareStatement("SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_NAME = ?")) {
            select.setString(1, table);
            ResultSet rs = select.executeQuery();
            while (rs.next()) {
                columns.put(rs.getString(1), rs.getString(2));
            }
        }
        return columns;
    }

    // Rows whose column holds the value; with a null value, rows whose column is not null
    private long count(String table, String column, Object value) throws SQLException {
        try (PreparedStatement select = mDb.prepareStatement("SELECT COUNT(*) FROM " + quote(table) + " WHERE "
                + quote(column) + (value == null ? " IS NOT NULL" : " = ?"))) {
            if (value != null) {
                select.setObject(1, value);
            }
            ResultSet rs = select.executeQuery();
            rs.next();
            return rs.getLong(1);
        }
    }

    private Map<String, Object> row(String table, String objectId) throws SQLException {
        if (columns(table).isEmpty()) {
            return null;
        }
        try (PreparedStatement select = mDb.prepareStatement("SELECT * FROM " + quote(table) + " WHERE \"objectId\" = ?")) {
            select.setString(1, objectId);
            List<Object> rows = rows(table, select.executeQuery());
            return rows.isEmpty() ? null : (Map<String, Object>) rows.get(0);
        }
    }

    // The app's where clause and sort are its own SQL, evaluated by H2 over the table's columns.
    private Map<String, Object> find(String table, Map<String, Object> query) throws SQLException {
        Map<String, Object> collection = new HashMap<>();
        collection.put(CLASS, "com.backendless.services.persistence.BackendlessCollection");
        collection.put("data", new ArrayList<>());
        collection.put("totalObjects", 0);
        if (columns(table).isEmpty()) {
            return collection;
        }
        String where = (String) query.get("whereClause");
        String from = " FROM " + quote(table) + (where == null || where.isEmpty() ? "" : " WHERE " + where);
        Map<String, Object> options = (Map<String, Object>) query.get("queryOptions");
        List<String> order = new ArrayList<>();
        if (options != null && options.get("sortBy") != null) {
            for (Object sortBy : (List<Object>) options.get("sortBy")) {
                if (sortBy != null && !sortBy.toString().isEmpty()) {
                    order.add(sortBy.toString());
                }
            }
        }
        try (PreparedStatement count = mDb.prepareStatement("SELECT COUNT(*)" + from);
                PreparedStatement select = mDb.prepareStatement("SELECT *" + from
                        + (order.isEmpty() ? "" : " ORDER BY " + String.join(", ", order)) + " LIMIT ? OFFSET ?")) {
            ResultSet rs = count.executeQuery();
            rs.next();
            collection.put("totalObjects", rs.getInt(1));
            select.setInt(1, ((Number) query.get("pageSize")).intValue());
            select.setInt(2, ((Number) query.get("offset")).intValue());
            collection.put("data", rows(table, select.executeQuery()));
        }
        return collection;
    }

    private static List<Object> rows(String table, ResultSet rs) throws SQLException {
        List<Object> rows = new ArrayList<>();
        ResultSetMetaData meta = rs.getMetaData();
        while (rs.next()) {
            Map<String, Object> row = new HashMap<>();
            row.put(CLASS, table);
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = rs.getObject(i);
                if (!meta.getColumnLabel(i).equals("password")) {
                    row.put(meta.getColumnLabel(i), value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
                }
            }
            rows.add(row);
        }
        return rows;
    }

    private static String quote(String identifier) {
        return "\"" + identifier.replace("\"", "\"\"") + "\"";
    }

    // ---- files

    private byte[] upload(HttpExchange exchange, String path, byte[] body) throws IOException {
        String boundary = "--" + exchange.getRequestHeaders().getFirst("Content-type").split("boundary=")[1];
        int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        int end = indexOf(body, ("\r\n" + boundary).getBytes(StandardCharsets.ISO_8859_1), start);
        File file = file(urlPath(path));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), java.util.Arrays.copyOfRange(body, start, end));
        String url = "http://" + exchange.getRequestHeaders().getFirst("Host") + path;
        return ("{\"fileURL\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    // The file's path in the store from a request path ".../files/{path}/{name}" with encoded segments
    private static String urlPath(String path) {
        return URLDecoder.decode(path.substring(path.indexOf("/files/") + 7), StandardCharsets.UTF_8);
    }

    private File file(String path) throws IOException {
        File file = new File(mFiles, path).getCanonicalFile();
        if (!file.toPath().startsWith(mFiles.getCanonicalFile().toPath())) {
            throw new IOException("Path outside the file store: " + path);
        }
        return file;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static class Fault extends RuntimeException {
        final String mCode;

        Fault(String code, String message) {
            super(message);
            mCode = code;
        }
    }
}
