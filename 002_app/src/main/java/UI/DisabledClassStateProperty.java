/*
 * A boolean property that copies its value onto the owning row's disabled pseudo-class, so CSS
 * styling follows it; each invalidation, which a binding triggers, applies the current value.
 */
package UI;

import javafx.beans.property.BooleanPropertyBase;

class DisabledClassStateProperty
    extends BooleanPropertyBase
{
    final DisabledStateRow row;

    DisabledClassStateProperty(DisabledStateRow row, boolean initialValue)
    {
        super(initialValue);
        this.row = row;
    }

    @Override
    public void invalidated() {
        row.pseudoClassStateChanged(row.factory.disablePseudoClass, get());
    }

    @Override
    public Object getBean() {
        return null;
    }

    @Override
    public String getName() {
        return "disabledClassState";
    }
}
