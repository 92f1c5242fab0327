// Stand-in for the BMC AR System Java API (not served by any registry): an in-process server whose data is read from XML.
package com.bmc.arsys.api;

/** An operand of a qualifier comparison. */
public interface IARQualifierOperand {
}
