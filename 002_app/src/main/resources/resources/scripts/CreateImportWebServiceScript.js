// ITSM Bridge scripted SOAP web service ITSMB:sync_import_set_ws_3.6 (function "execute"), deployed by
// app.convert.ScriptedWebServices.ensureSyncImportSetWebService. It creates, or brings up to date, the import set
// web service through which ITSM Bridge writes into a target table:
//   - the import set table <import_ws_name>, extending sys_import_set_row, with one column per column of the target
//     table (same names; references and journals as strings) plus u_sys_id,
//   - its transform map (sys_transform_map) onto the target table,
//   - one field map (sys_transform_entry) per column, u_sys_id mapped to sys_id as the coalesce field.
// Inputs:  request.table_name, request.import_ws_name, request.scope (application scope of the new records),
//          request.run_business_rules (true/false, set on the transform map)
// Outputs: status (COMPLETE or ERROR), status_msg, log_messages, import_ws_id (sys_id of the import table record)
(function () {
    var log = [];
    var status = 'COMPLETE';
    var message = '';
    var wsId = '';

    function scopeId(scope) {
        var app = new GlideRecord('sys_scope');
        return app.get('scope', scope) ? app.getUniqueValue() : 'global';
    }

    function insert(table, values, scope) {
        var gr = new GlideRecord(table);
        gr.initialize();
        for (var name in values) {
            gr.setValue(name, values[name]);
        }
        gr.setValue('sys_scope', scope);
        return gr.insert();
    }

    try {
        var target = String(request.table_name || '');
        var ws = String(request.import_ws_name || '');
        var rules = /^(true|1|yes)$/i.test(String(request.run_business_rules || 'true'));
        var targetTable = new GlideRecord('sys_db_object');
        if (!target || !targetTable.get('name', target)) {
            throw 'Target table does not exist: ' + target;
        }
        if (!ws) {
            throw 'No import web service name given';
        }
        var scope = scopeId(String(request.scope || ''));

        var table = new GlideRecord('sys_db_object');
        var created = !table.get('name', ws);
        if (created) {
            var base = new GlideRecord('sys_db_object');
            base.get('name', 'sys_import_set_row');
            wsId = insert('sys_db_object', { name: ws, label: targetTable.getValue('label') + ' Import', super_class: base.getUniqueValue() }, scope);
            log.push('Created import set table ' + ws);
        } else {
            wsId = table.getUniqueValue();
        }

        var columns = [['u_sys_id', 'sys_id', 'GUID', '32']];
        var tables = new GlideTableHierarchy(target).getTables();
        var dict = new GlideRecord('sys_dictionary');
        dict.addQuery('name', 'IN', tables.join(','));
        dict.addNotNullQuery('element');
        dict.query();
        while (dict.next()) {
            if (dict.getValue('element').indexOf('sys_') == 0) {
                continue;
            }
            columns.push([dict.getValue('element'), dict.getValue('element'), dict.getValue('internal_type'), dict.getValue('max_length')]);
        }

        var added = 0;
        for (var i = 0; i < columns.length; i++) {
            var existing = new GlideRecord('sys_dictionary');
            existing.addQuery('name', ws);
            existing.addQuery('element', columns[i][0]);
            existing.query();
            if (existing.next()) {
                continue;
            }
            var type = /^(reference|journal|journal_input|journal_list)$/.test(columns[i][2]) ? 'string' : columns[i][2];
            insert('sys_dictionary', { name: ws, element: columns[i][0], column_label: columns[i][0], internal_type: type,
                max_length: type == 'string' ? '4000' : columns[i][3], active: 'true' }, scope);
            added++;
        }

        var map = new GlideRecord('sys_transform_map');
        var mapId;
        if (map.get('source_table', ws)) {
            map.setValue('target_table', target);
            map.setValue('run_business_rules', rules);
            map.setValue('active', true);
            map.update();
            mapId = map.getUniqueValue();
        } else {
            mapId = insert('sys_transform_map', { name: ws, source_table: ws, target_table: target, run_business_rules: rules, active: 'true' }, scope);
            log.push('Created transform map ' + ws + ' to ' + target);
        }
        for (var j = 0; j < columns.length; j++) {
            var entry = new GlideRecord('sys_transform_entry');
            entry.addQuery('map', mapId);
            entry.addQuery('source_field', columns[j][0]);
            entry.query();
            if (!entry.next()) {
                insert('sys_transform_entry', { map: mapId, source_table: ws, source_field: columns[j][0], target_table: target,
                    target_field: columns[j][1], coalesce: columns[j][0] == 'u_sys_id' ? 'true' : 'false' }, scope);
            }
        }
        log.push(added + ' columns added to ' + ws);
        message = 'Import set web service ' + ws + ' ' + (created ? 'created' : 'synchronised') + ' for ' + target;
    } catch (e) {
        status = 'ERROR';
        message = String(e);
        log.push('ERROR: ' + message);
    }

    response.status = status;
    response.status_msg = message;
    response.log_messages = log.join('\n');
    response.import_ws_id = wsId;
})();
