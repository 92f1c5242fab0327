// ITSM Bridge scripted SOAP web service ITSMB:GetAttachment_3.5 (function "execute"), deployed by
// app.convert.ScriptedWebServices.ensureGetAttachmentWebService.
// Inputs:  request.query        encoded query on sys_attachment (e.g. sys_id=<id>^ORsys_id=<id>)
//          request.start_index  first row of the result (default 0)
//          request.max_count    number of rows (default 1000)
// Output:  one <attachment> element per attachment, holding <sys_attachment> (its sys_id), <data> (the content,
//          base64) and <error> (empty unless the content could not be read).
(function () {
    var start = parseInt(request.start_index, 10);
    if (isNaN(start) || start < 0) {
        start = 0;
    }
    var max = parseInt(request.max_count, 10);
    if (isNaN(max) || max <= 0) {
        max = 1000;
    }

    var doc = new XMLDocument('<attachments/>');
    var sa = new GlideSysAttachment();
    var gr = new GlideRecord('sys_attachment');
    gr.addEncodedQuery(String(request.query || ''));
    gr.chooseWindow(start, start + max);
    gr.query();
    while (gr.next()) {
        var data = '';
        var error = '';
        try {
            data = sa.getContentBase64(gr);
        } catch (e) {
            error = 'Unable to read the data of attachment ' + gr.getUniqueValue() + ': ' + e;
        }
        var element = doc.createElement('attachment');
        doc.setCurrentElement(element);
        doc.createElement('sys_attachment', gr.getUniqueValue());
        doc.createElement('data', data);
        doc.createElement('error', error);
        doc.setCurrentElement(doc.getDocumentElement());
    }
    response.soapResponseElement = doc.getDocumentElement();
})();
