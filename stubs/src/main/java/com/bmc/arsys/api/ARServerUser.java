// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A login to an AR System server. The server runs in this process: its users, forms, fields and entries are read
 * at first use from &lt;data&gt;/&lt;server&gt;.xml, where &lt;data&gt; is the folder the system property
 * arsys.data names, and kept in memory for the JVM; every login to the same server file shares them and writes
 * stay in memory. Entry ids are 15 characters: the form's id prefix, then a zero-padded number.
 */
public class ARServerUser {
    private String user;
    private final String password;
    private final String server;
    private ServerData data;

    /** locale and port are accepted and not used. */
    public ARServerUser(String user, String password, String locale, String server, int port) {
        this.user = user;
        this.password = password;
        this.server = server;
    }

    /** Connects; fails for an unknown server, an unknown user or a wrong password. */
    public void login() throws ARException {
        ServerData d = ServerData.forServer(server);
        String expected = d.password(user);
        if (expected == null || !expected.equals(password == null ? "" : password)) {
            throw new ARException(623, "Authentication failed; " + user);
        }
        user = d.userName(user);
        data = d;
    }

    public void logout() {
        data = null;
    }

    public boolean isLoggedIn() {
        return data != null;
    }

    /** The names of the server's forms. */
    public List<String> listForms() throws ARException {
        ServerData d = data();
        synchronized (d) {
            return new ArrayList<>(d.forms.keySet());
        }
    }

    /** The field definitions of a form, in the data file's order. */
    public List<Field> getFields(String form) throws ARException {
        ServerData d = data();
        synchronized (d) {
            return new ArrayList<>(d.form(form).fields.values());
        }
    }

    /**
     * The entries that meet the qualifier (null or empty: all), in entry id order, from index firstRetrieve
     * (0-based), at most maxRetrieve of them (0: no limit), each with the values of fieldIds (null: all fields;
     * an unset field holds a NULL Value). matches (may be null) gets the number of all matching entries.
     */
    public List<Entry> queryEntries(String form, QualifierInfo qualifier, int[] fieldIds, int firstRetrieve,
                                    int maxRetrieve, OutputInteger matches) throws ARException {
        ServerData d = data();
        synchronized (d) {
            ServerData.Form f = d.form(form);
            checkFields(f, fieldIds);
            List<Entry> found = new ArrayList<>();
            int count = 0;
            for (Map.Entry<String, Map<Integer, Value>> e : f.entries.entrySet()) {
                if (Qualifiers.matches(qualifier, f, e.getValue())) {
                    if (count >= firstRetrieve && (maxRetrieve <= 0 || found.size() < maxRetrieve)) {
                        found.add(toEntry(f, e.getKey(), e.getValue(), fieldIds));
                    }
                    count++;
                }
            }
            if (matches != null) {
                matches.setValue(count);
            }
            return found;
        }
    }

    /** One entry with the values of fieldIds (null: all fields). */
    public Entry getEntry(String form, String entryId, int[] fieldIds) throws ARException {
        ServerData d = data();
        synchronized (d) {
            ServerData.Form f = d.form(form);
            checkFields(f, fieldIds);
            return toEntry(f, entryId, row(f, entryId), fieldIds);
        }
    }

    /**
     * Creates an entry from the given values and returns its id. A Request ID (field 1) in the values is used as
     * the id; otherwise the next free one is. Fields not given get their default; Submitter (2), Create Date (3),
     * Last Modified By (5) and Modified Date (6) get this user and now unless given.
     */
    public String createEntry(String form, Entry values) throws ARException {
        ServerData d = data();
        synchronized (d) {
            ServerData.Form f = d.form(form);
            Value given = values.get(1);
            String id = ValueRules.isNull(given) ? null : ValueRules.text(given);
            if (id != null && f.entries.containsKey(id)) {
                throw new ARException(382, "The value(s) for this entry violate a unique index; Request ID " + id);
            }
            Map<Integer, Value> row = new HashMap<>();
            Timestamp now = new Timestamp();
            write(f, row, values, now);
            for (Field field : f.fields.values()) {
                Value initial = field.getDefaultValue();
                if (!row.containsKey(field.getFieldId()) && initial != null) {
                    row.put(field.getFieldId(), initial);
                }
            }
            stamp(f, row, values, 2, new Value(user));
            stamp(f, row, values, 3, new Value(now));
            stamp(f, row, values, 5, new Value(user));
            stamp(f, row, values, 6, new Value(now));
            checkRequired(f, row);
            if (id == null) {
                id = f.nextId();
            } else {
                f.noteId(id);
            }
            if (f.fields.containsKey(1)) {
                row.put(1, new Value(id));
            }
            f.entries.put(id, row);
            return id;
        }
    }

    /**
     * Changes the given fields of an entry; a NULL value clears a field. A diary field keeps its items and
     * appends the new ones (a text becomes one item by this user, now). Last Modified By (5) and Modified Date
     * (6) get this user and now unless given. The Request ID cannot change.
     */
    public void setEntry(String form, String entryId, Entry values) throws ARException {
        ServerData d = data();
        synchronized (d) {
            ServerData.Form f = d.form(form);
            Map<Integer, Value> row = new HashMap<>(row(f, entryId));
            Value id = values.get(1);
            if (!ValueRules.isNull(id) && !ValueRules.text(id).equals(entryId)) {
                throw new ARException(1000, "The Request ID of entry " + entryId + " cannot be changed");
            }
            Timestamp now = new Timestamp();
            write(f, row, values, now);
            stamp(f, row, values, 5, new Value(user));
            stamp(f, row, values, 6, new Value(now));
            checkRequired(f, row);
            f.entries.put(entryId, row);
        }
    }

    public void deleteEntry(String form, String entryId) throws ARException {
        ServerData d = data();
        synchronized (d) {
            ServerData.Form f = d.form(form);
            row(f, entryId);
            f.entries.remove(entryId);
        }
    }

    /** The content of the file in an attachment field of an entry, or null if the field is empty. */
    public byte[] getAttachment(String form, String entryId, int fieldId) throws ARException {
        ServerData d = data();
        synchronized (d) {
            ServerData.Form f = d.form(form);
            if (f.field(fieldId).getDataType() != Constants.AR_DATA_TYPE_ATTACH) {
                throw new ARException(1000, "Field " + fieldId + " of form " + f.name + " is not an attachment field");
            }
            Value v = row(f, entryId).get(fieldId);
            return v == null ? null : ((AttachmentValue) v.getValue()).getContent().clone();
        }
    }

    /** The qualifier as AR qualification text with the form's field names: ('Status' = 1) AND ... */
    public String formatQualification(String form, QualifierInfo qualifier) throws ARException {
        ServerData d = data();
        synchronized (d) {
            ServerData.Form f = d.form(form);
            return Qualifiers.format(qualifier, id -> f.fields.containsKey(id) ? f.fields.get(id).getName()
                    : Integer.toString(id));
        }
    }

    private ServerData data() throws ARException {
        if (data == null) {
            throw new ARException(90, "Not logged in to server " + server);
        }
        return data;
    }

    private static Map<Integer, Value> row(ServerData.Form f, String entryId) throws ARException {
        Map<Integer, Value> row = entryId == null ? null : f.entries.get(entryId);
        if (row == null) {
            throw new ARException(302, "Entry does not exist in database; " + entryId);
        }
        return row;
    }

    private static void checkFields(ServerData.Form f, int[] fieldIds) throws ARException {
        if (fieldIds != null) {
            for (int id : fieldIds) {
                f.field(id);
            }
        }
    }

    /** A copy for the caller: attachments carry name and size only, unset fields a NULL Value. */
    private static Entry toEntry(ServerData.Form f, String entryId, Map<Integer, Value> row, int[] fieldIds) {
        Entry entry = new Entry();
        entry.setEntryId(entryId);
        if (fieldIds == null) {
            fieldIds = f.fields.keySet().stream().mapToInt(Integer::intValue).toArray();
        }
        for (int id : fieldIds) {
            Value v = row.get(id);
            if (v == null) {
                v = new Value();
            } else if (v.getValue() instanceof AttachmentValue) {
                AttachmentValue a = (AttachmentValue) v.getValue();
                v = new Value(new AttachmentValue(a.getName(), a.getOriginalSize()));
            } else {
                v = v.clone();
            }
            entry.put(id, v);
        }
        return entry;
    }

    /** Writes the values (all checked first) into row; diary items are appended. Field 1 is left alone. */
    private void write(ServerData.Form f, Map<Integer, Value> row, Entry values, Timestamp now) throws ARException {
        Map<Integer, Value> converted = new HashMap<>();
        for (Map.Entry<Integer, Value> e : values.entrySet()) {
            if (e.getKey() != 1) {
                converted.put(e.getKey(), ValueRules.coerce(f.field(e.getKey()), e.getValue()));
            }
        }
        for (Map.Entry<Integer, Value> e : converted.entrySet()) {
            int id = e.getKey();
            Value v = e.getValue();
            if (f.fields.get(id).getDataType() == Constants.AR_DATA_TYPE_DIARY) {
                if (v != null) {
                    DiaryListValue diary = new DiaryListValue();
                    if (row.containsKey(id)) {
                        diary.addAll((DiaryListValue) row.get(id).getValue());
                    }
                    for (DiaryItem item : (DiaryListValue) v.getValue()) {
                        diary.add(new DiaryItem(item.getText(), item.getUser() == null ? user : item.getUser(),
                                item.getTimestamp() == null ? now : item.getTimestamp()));
                    }
                    row.put(id, new Value(diary));
                }
            } else if (v == null) {
                row.remove(id);
            } else {
                row.put(id, v);
            }
        }
    }

    /** Sets a core field the form has, unless the caller gave it. */
    private static void stamp(ServerData.Form f, Map<Integer, Value> row, Entry values, int fieldId, Value v) {
        if (f.fields.containsKey(fieldId) && !values.containsKey(fieldId)) {
            row.put(fieldId, v);
        }
    }

    private static void checkRequired(ServerData.Form f, Map<Integer, Value> row) throws ARException {
        for (Field field : f.fields.values()) {
            if (field.getOption() == Constants.AR_FIELD_OPTION_REQUIRED && field.getFieldId() != 1
                    && ValueRules.isNull(row.get(field.getFieldId()))) {
                throw new ARException(326, "Required field cannot be blank; " + field.getName());
            }
        }
    }
}
