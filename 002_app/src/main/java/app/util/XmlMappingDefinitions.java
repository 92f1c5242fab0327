/*
 * Holds the element and attribute names used to read and write the mapping XML documents, plus two
 * small helpers: one builds an element named by nullValue, the other turns a SOAP message into
 * text. Several constants share one text, such as the nine type tags that all equal Type and the
 * three no-match tags that equal NoMatchAction, so code using any of them finds the same elements.
 * DOM names are case-sensitive, so each string must match the documents exactly, and attribute
 * names such as type differ from element names such as Type only by case.
 */
package app.util;

import java.io.ByteArrayOutputStream;

import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlMappingDefinitions
{
  // Element and attribute names used in the mapping XML documents, kept in one place
  // so that every reader and writer uses the same names
  
  public static final String nullValue = "NULL";
  
  /**
   * Connection settings names; a change here must be matched in every stored document, since
   * readers look elements up by exact text.
   */
  public static final String connectionTag = "Connection";
  public static final String userNameTag = "UserName";
  public static final String passwordTag = "Password";
  public static final String urlTag = "URL";
  public static final String serverNameTag = "ServerName";
  public static final String portTag = "Port";
  public static final String dataSourceTag = "DataSource";
  public static final String serviceNameTag = "ServiceName";
  public static final String schemaTag = "Schema";
  
  /**
   * Field and value mapping names; several later lookup and assignment constants reuse the texts
   * of noMatchActionTag, multiMatchActionTag and defaultValueTag.
   */
  public static final String fieldMappingTag = "FieldMapping";
  public static final String valueMappingTag = "ValueMapping";
  public static final String sourceFieldTag = "SourceField";
  public static final String targetFieldTag = "TargetField";
  public static final String targetVariableTag = "TargetVariable";
  public static final String sourceValueTag = "SourceValue";
  public static final String targetValueTag = "TargetValue";
  public static final String defaultValueTag = "DefaultValue";
  public static final String targetReferenceFormTag = "TargetReferenceForm";
  public static final String targetReferenceFieldTag = "TargetReferenceField";
  public static final String sourceReferenceFormTag = "SourceReferenceForm";
  public static final String refMappingIdentifierTag = "RefMappingIdentifier";
  /**
   * The element text differs from the constant name: it spells out RefMappingUseSecondarySourceID.
   */
  public static final String refMappingSecondarySourceIdTag = "RefMappingUseSecondarySourceID";
  public static final String noMatchActionTag = "NoMatchAction";
  public static final String multiMatchActionTag = "MultiMatchAction";
  public static final String lookupFieldTag = "LookupField";
  /**
   * Same text as noMatchActionTag, just as lookupMultiMatchActionTag and lookupDefaultValueTag
   * equal multiMatchActionTag and defaultValueTag, so a lookup by either name finds both kinds of
   * element.
   */
  public static final String lookupNoMatchActionTag = "NoMatchAction";
  public static final String lookupMultiMatchActionTag = "MultiMatchAction";
  public static final String lookupDefaultValueTag = "DefaultValue";
  public static final String errorActionTag = "ErrorAction";
  /**
   * Also NoMatchAction, the third constant with that text.
   */
  public static final String assignmentNoMatchActionTag = "NoMatchAction";
  public static final String assignmentTag = "Assignment";
  
  public static final String fieldMappingsDefinitionTag = "FieldMappingsDefinition";
  public static final String dataMappingsDefinitionTag = "DataMappingsDefinition";
  
  public static final String sourceFormTag = "SourceForm";
  public static final String targetFormTag = "TargetForm";
  
  public static final String sourceQueryTag = "SourceQuery";
  
  public static final String valueSetInclusionFilterTag = "ValueSetInclusionFilter";
  public static final String valueSetInclusionSourceFieldTag = "ValueSetInclusionSourceField";
  public static final String valueSetInclusionValueSetMappingTag = "ValueSetInclusionValueSetMapping";
  public static final String valueSetInclusionValueSetSourceFormTag = "ValueSetInclusionValueSetSourceForm";
  public static final String valueSetInclusionValueSetSourceFieldTag = "ValueSetInclusionValueSetSourceField";
  public static final String valueSetInclusionValueSetSourceQueryTag = "ValueSetInclusionValueSetSourceQuery";
  public static final String businessHoursOptionTag = "BusinessHoursOption";
  public static final String updateOptionTag = "UpdateOption";
  public static final String createOptionTag = "CreateOption";
  public static final String migrateMethodTag = "MigrateMethod";
  public static final String migrationChunkSizeTag = "MigrationChunkSize";
  public static final String keyMappingTag = "KeyMapping";
  public static final String deleteOptionTag = "DeleteOption";
  public static final String targetQueryTag = "TargetQuery";
  /**
   * Same text as sourceQueryTag, so both constants name one element.
   */
  public static final String sourceQueryAltTag = "SourceQuery";
  public static final String matchMappingTag = "MatchMapping";
  public static final String displayFieldsTag = "DisplayFields";
  public static final String useKeyMappingTag = "UseKeyMapping";
  public static final String exclusionOptionTag = "ExclusionOption";
  public static final String timingTag = "Timing";
  public static final String lookupQueryTag = "LookupQuery";
  public static final String formTag = "Form";
  public static final String attachmentSetTag = "AttachmentSet";
  public static final String searchQueryTag = "SearchQuery";
  public static final String notesTag = "Notes";
  /**
   * The AttrTag constants hold lower-case text; XML treats name and Name, or type and Type, as
   * different names.
   */
  public static final String nameAttrTag = "name";
  public static final String locationAttrTag = "location";
  public static final String versionAttrTag = "version";
  public static final String dmdListTag = "DMDList";
  public static final String projectTag = "Project";
  public static final String variableTag = "Variable";
  public static final String variableListTag = "VariableList";
  public static final String businessHoursSetTag = "BusinessHoursSet";
  public static final String businessHoursTag = "BusinessHours";
  public static final String startTimeTag = "StartTime";
  public static final String endTimeTag = "EndTime";
  public static final String hourTag = "Hour";
  public static final String minuteTag = "Minute";
  public static final String recordAuthenticationTag = "RecordAuthentication";
  public static final String typeTag = "Type";
  public static final String appVersionTag = "AppVersion";
  public static final String serverTypeTag = "ServerType";
  public static final String connectionTypeTag = "ConnectionType";
  /**
   * typeTag2 through typeTag9 all equal typeTag, so renaming one changes nothing for the others
   * and may split elements that now share a name.
   */
  public static final String typeTag2 = "Type";
  public static final String typeTag3 = "Type";
  public static final String loadCacheTag = "LoadCache";
  public static final String allowNullKeyValuesTag = "AllowNullKeyValues";
  public static final String typeTag4 = "Type";
  public static final String sizeTag = "Size";
  public static final String dayOfWeekTag = "DayOfWeek";
  public static final String typeTag5 = "Type";
  public static final String typeTag6 = "Type";
  public static final String nullValueActionTag = "NullValueAction";
  public static final String typeTag7 = "Type";
  public static final String typeTag8 = "Type";
  
  /**
   * idAttrTag2 equals idAttrTag.
   */
  public static final String idAttrTag = "id";
  public static final String idAttrTag2 = "id";
  public static final String enabledAttrTag = "enabled";
  public static final String includeAttachmentsTag = "includeAttachments";
  public static final String attachmentsOptionTag = "attachmentsOption";
  /**
   * These attribute names use underscores, unlike the camel-case attributes further down, so they
   * must be written exactly as shown.
   */
  public static final String recordSecondSourceIdTag = "record_second_source_id";
  public static final String recordAlternateSourceIdTag = "record_alternate_source_id";
  public static final String useAlternateSourceIdAsPrimaryTag = "use_alternate_source_id_as_primary";
  public static final String useSecondarySourceIdTag = "use_secondary_source_id";
  public static final String multiMatchActionAttrTag = "multi_match_action";
  public static final String typeTag9 = "Type";
  
  public static final String sourceTag = "Source";
  public static final String targetTag = "Target";
  
  public static final String standardTag = "Standard";
  
  public static final String templateTag = "Template";
  
  /**
   * Repeats the texts of targetTag and sourceTag.
   */
  public static final String targetTag2 = "Target";
  public static final String sourceTag2 = "Source";
  
  public static final String reportDefinitionTag = "ReportDefinition";
  
  public static final String formDefinitionTag = "FormDefinition";
  
  /**
   * Lower-case type here, while typeTag and its copies are Type; the two never match each other.
   */
  public static final String typeAttrTag = "type";
  public static final String targetFormAttrTag = "targetForm";
  public static final String sourceFormAttrTag = "sourceForm";
  public static final String incMissingTgtAttrTag = "incMissingTgt";
  public static final String incMissingSrcAttrTag = "incMissingSrc";
  public static final String incMissingDiffAttrTag = "incMissingDiff";
  public static final String fieldMatchTypeAttrTag = "fieldMatchType";
  
  
  /**
   * createElement returns a node with no parent; the caller must append it to place it in the
   * document.
   */
  public static Element createNullElement(Document doc)
  {
    return doc.createElement(nullValue);
  }
  
  /**
   * Serialises the whole message through writeTo into memory and decodes the bytes with the
   * platform default charset, so non-ASCII text depends on that default. Any exception, including
   * one from a null msg, yields the text ERROR instead of being thrown.
   */
  public static String soapMessageToString(SOAPMessage msg)
  {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      msg.writeTo(out);
      return new String(out.toByteArray());
    }
    catch (Exception ex) {
      return "ERROR";
    }
  }
}
