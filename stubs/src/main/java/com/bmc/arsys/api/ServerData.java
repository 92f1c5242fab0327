// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One server's users, forms, fields and entries, read from &lt;arsys.data&gt;/&lt;server&gt;.xml at first use and
 * then kept in memory for the JVM (one copy per file, shared by every login). Writes stay in memory.
 */
final class ServerData {
    /** System property naming the data folder. */
    static final String DATA_PROPERTY = "arsys.data";
    private static final Map<Path, ServerData> LOADED = new HashMap<>();
    private static final Pattern TRAILING_DIGITS = Pattern.compile("(\\d{1,18})$");

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> userNames = new HashMap<>();
    final Map<String, Form> forms = new LinkedHashMap<>();

    /** A form: its fields by id and its entries (values by field id) by entry id, in id order. */
    static final class Form {
        final String name;
        final String idPrefix;
        final Map<Integer, Field> fields = new LinkedHashMap<>();
        final TreeMap<String, Map<Integer, Value>> entries = new TreeMap<>();
        private long lastId;

        Form(String name, String idPrefix) {
            this.name = name;
            this.idPrefix = idPrefix;
        }

        Field field(int fieldId) throws ARException {
            Field f = fields.get(fieldId);
            if (f == null) {
                throw new ARException(314, "Field does not exist on current form; " + fieldId + " on " + name);
            }
            return f;
        }

        /** The next free id: the prefix, then the number zero-padded to 15 characters. */
        String nextId() {
            String digits = Long.toString(++lastId);
            return idPrefix + "0".repeat(Math.max(0, 15 - idPrefix.length() - digits.length())) + digits;
        }

        /** Keeps nextId() above an id given from outside. */
        void noteId(String id) {
            Matcher digits = TRAILING_DIGITS.matcher(id);
            if (digits.find()) {
                lastId = Math.max(lastId, Long.parseLong(digits.group(1)));
            }
        }
    }

    private ServerData() {
    }

    /** The data of a server, loaded at first use; an unknown server fails as the real one cannot be reached. */
    static ServerData forServer(String server) throws ARException {
        String folder = System.getProperty(DATA_PROPERTY);
        if (folder == null || folder.isBlank()) {
            throw new ARException(90, "Cannot establish a network connection to the AR System server; " + server
                    + " (no data folder: set the system property " + DATA_PROPERTY + ")");
        }
        if (server == null || !server.matches("[\\w.-]+")) {
            throw new ARException(90, "Cannot establish a network connection to the AR System server; " + server);
        }
        Path file = Paths.get(folder, server + ".xml").toAbsolutePath().normalize();
        synchronized (LOADED) {
            ServerData data = LOADED.get(file);
            if (data == null) {
                if (!Files.isRegularFile(file)) {
                    throw new ARException(90, "Cannot establish a network connection to the AR System server; "
                            + server + " (unknown server)");
                }
                data = new ServerData();
                try {
                    data.load(file);
                } catch (ARException e) {
                    throw e;
                } catch (Exception e) {
                    throw new ARException(90, "Cannot read the data of server " + server + " (" + file + "): " + e);
                }
                LOADED.put(file, data);
            }
            return data;
        }
    }

    /** The password of a user (names ignore case), or null for an unknown user. */
    String password(String user) {
        return user == null ? null : passwords.get(user.toLowerCase(Locale.ROOT));
    }

    /** A user's name as the data file spells it. */
    String userName(String user) {
        return userNames.get(user.toLowerCase(Locale.ROOT));
    }

    Form form(String name) throws ARException {
        Form form = forms.get(name);
        if (form == null) {
            for (Form f : forms.values()) {
                if (f.name.equalsIgnoreCase(name)) {
                    return f;
                }
            }
            throw new ARException(303, "Form does not exist on server; " + name);
        }
        return form;
    }

    private void load(Path file) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        Element root = factory.newDocumentBuilder().parse(file.toFile()).getDocumentElement();
        for (Element user : children(root, "user")) {
            String name = user.getAttribute("name");
            passwords.put(name.toLowerCase(Locale.ROOT), user.getAttribute("password"));
            userNames.put(name.toLowerCase(Locale.ROOT), name);
        }
        for (Element formElement : children(root, "form")) {
            Form form = new Form(formElement.getAttribute("name"), formElement.getAttribute("idPrefix"));
            for (Element fieldElement : children(formElement, "field")) {
                Field field = readField(fieldElement);
                form.fields.put(field.getFieldId(), field);
            }
            List<Element> entries = children(formElement, "entry");
            for (Element entry : entries) {
                form.noteId(entry.getAttribute("id"));
            }
            for (Element entry : entries) {
                String id = entry.getAttribute("id").isEmpty() ? form.nextId() : entry.getAttribute("id");
                form.entries.put(id, readEntry(form, id, entry, file.getParent()));
            }
            forms.put(form.name, form);
        }
    }

    private static Field readField(Element e) throws ARException {
        int id = Integer.parseInt(e.getAttribute("id"));
        DataType type = DataType.valueOf(e.getAttribute("type").trim().toUpperCase(Locale.ROOT));
        String optionName = e.getAttribute("option").trim().toUpperCase(Locale.ROOT);
        int option = optionName.equals("REQUIRED") ? Constants.AR_FIELD_OPTION_REQUIRED
                : optionName.equals("SYSTEM") ? Constants.AR_FIELD_OPTION_SYSTEM : Constants.AR_FIELD_OPTION_OPTIONAL;
        int length = e.getAttribute("length").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("length"));
        Map<Integer, String> choices = new LinkedHashMap<>();
        for (Element choice : children(e, "choice")) {
            choices.put(Integer.parseInt(choice.getAttribute("value")), choice.getTextContent().trim());
        }
        Field field = new Field(id, e.getAttribute("name"), type.toInt(), option, length, null, choices);
        if (e.hasAttribute("default")) {
            Value value = ValueRules.coerce(field, new Value(e.getAttribute("default")));
            field = new Field(id, field.getName(), type.toInt(), option, length, value, choices);
        }
        return field;
    }

    private static Map<Integer, Value> readEntry(Form form, String id, Element e, Path folder) throws Exception {
        Map<Integer, Value> row = new HashMap<>();
        for (Element valueElement : children(e, "value")) {
            Field field = form.field(Integer.parseInt(valueElement.getAttribute("field")));
            Value value;
            if (field.getDataType() == Constants.AR_DATA_TYPE_DIARY) {
                DiaryListValue diary = new DiaryListValue();
                for (Element item : children(valueElement, "item")) {
                    Timestamp time = new Timestamp(ValueRules.seconds(new Value(item.getAttribute("time"))));
                    diary.add(new DiaryItem(item.getTextContent().trim(), item.getAttribute("user"), time));
                }
                value = new Value(diary);
            } else if (field.getDataType() == Constants.AR_DATA_TYPE_ATTACH) {
                String path = valueElement.getAttribute("file");
                byte[] content = path.isEmpty() ? Base64.getMimeDecoder().decode(valueElement.getTextContent().trim())
                        : Files.readAllBytes(folder.resolve(path));
                String name = valueElement.hasAttribute("name") ? valueElement.getAttribute("name")
                        : Paths.get(path).getFileName().toString();
                value = new Value(new AttachmentValue(name, content));
            } else {
                value = ValueRules.coerce(field, new Value(valueElement.getTextContent()));
            }
            if (!ValueRules.isNull(value)) {
                row.put(field.getFieldId(), value);
            }
        }
        if (form.fields.containsKey(1)) {
            row.put(1, new Value(id));
        }
        return row;
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
