// ITSM Bridge scripted SOAP web service <scope>_migrate_attachments_3.5 (function "execute"), deployed by
// app.convert.ScriptedWebServices.ensureMigrateAttachmentsWebService. It copies attachments and image attachments
// (sys_attachment rows of table ZZ_YY<table> named after the image field) between records of this instance.
// Inputs:  request.source_table, request.source_id   source table and sys_ids (comma separated)
//          request.target_table, request.target_id   target table and sys_ids (comma separated, same order)
//          request.migrate_attachments               true: copy the attachments of each source record
//          request.image_list                        image fields, comma separated: source_field=target_field
//                                                    (or one name when both fields have the same name)
// Outputs: status (COMPLETE or ERROR), error_msg, create_count, update_count, skip_count,
//          log_messages (and log_entries, the same text), processed_target_list (target sys_ids done, comma separated)
(function () {
    var IMAGE_PREFIX = 'ZZ_YY';
    var sa = new GlideSysAttachment();
    var log = [];
    var processed = [];
    var created = 0, updated = 0, skipped = 0;
    var status = 'COMPLETE';
    var error = '';

    function list(value) {
        var result = [];
        var parts = String(value || '').split(',');
        for (var i = 0; i < parts.length; i++) {
            var part = parts[i].replace(/^\s+|\s+$/g, '');
            if (part) {
                result.push(part);
            }
        }
        return result;
    }

    function attachments(table, id, fileName) {
        var gr = new GlideRecord('sys_attachment');
        gr.addQuery('table_name', table);
        gr.addQuery('table_sys_id', id);
        if (fileName) {
            gr.addQuery('file_name', fileName);
        }
        gr.query();
        return gr;
    }

    function copy(source, targetRecord, fileName) {
        return sa.writeBase64(targetRecord, fileName, source.getValue('content_type'), sa.getContentBase64(source));
    }

    try {
        var sourceTable = String(request.source_table || '');
        var targetTable = String(request.target_table || '');
        var sources = list(request.source_id);
        var targets = list(request.target_id);
        if (sources.length != targets.length) {
            throw sources.length + ' source ids but ' + targets.length + ' target ids';
        }
        var withAttachments = /^(true|1|yes)$/i.test(String(request.migrate_attachments || ''));
        var images = [];
        var items = list(request.image_list);
        for (var k = 0; k < items.length; k++) {
            var eq = items[k].indexOf('=');
            images.push(eq < 0 ? [items[k], items[k]] : [items[k].substring(0, eq), items[k].substring(eq + 1)]);
        }

        for (var i = 0; i < targets.length; i++) {
            var src = sources[i], tgt = targets[i];
            var target = new GlideRecord(targetTable);
            if (!target.get(tgt)) {
                throw 'Target record not found: ' + targetTable + ' ' + tgt;
            }
            if (withAttachments) {
                var att = attachments(sourceTable, src);
                while (att.next()) {
                    var present = attachments(targetTable, tgt, att.getValue('file_name'));
                    var same = false;
                    while (present.next()) {
                        same = same || present.getValue('size_bytes') == att.getValue('size_bytes');
                    }
                    if (same) {
                        skipped++;
                        log.push('Skipped ' + att.getValue('file_name') + ': already on ' + targetTable + ' ' + tgt);
                    } else {
                        copy(att, target, att.getValue('file_name'));
                        created++;
                        log.push('Copied ' + att.getValue('file_name') + ' from ' + sourceTable + ' ' + src + ' to ' + targetTable + ' ' + tgt);
                    }
                }
            }
            for (var j = 0; j < images.length; j++) {
                var image = attachments(IMAGE_PREFIX + sourceTable, src, images[j][0]);
                if (!image.next()) {
                    continue;
                }
                var old = attachments(IMAGE_PREFIX + targetTable, tgt, images[j][1]);
                var replaced = false;
                while (old.next()) {
                    sa.deleteAttachment(old.getUniqueValue());
                    replaced = true;
                }
                var copied = new GlideRecord('sys_attachment');
                if (copied.get(copy(image, target, images[j][1]))) {
                    copied.setValue('table_name', IMAGE_PREFIX + targetTable);
                    copied.update();
                }
                if (replaced) {
                    updated++;
                    log.push('Replaced image ' + images[j][1] + ' of ' + targetTable + ' ' + tgt);
                } else {
                    created++;
                    log.push('Copied image ' + images[j][0] + ' to ' + images[j][1] + ' of ' + targetTable + ' ' + tgt);
                }
            }
            processed.push(tgt);
        }
    } catch (e) {
        status = 'ERROR';
        error = String(e);
        log.push('ERROR: ' + error);
    }

    response.status = status;
    response.error_msg = error;
    response.create_count = String(created);
    response.update_count = String(updated);
    response.skip_count = String(skipped);
    response.log_messages = log.join('\n');
    response.log_entries = log.join('\n');
    response.processed_target_list = processed.join(',');
})();
