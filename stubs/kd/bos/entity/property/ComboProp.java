// Stand-in for the host platform's combo field metadata: a field with a default value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ComboProp implements IDataEntityProperty {

    private final String name;
    private final String defValue;

    public ComboProp(String name, String defValue) {
        this.name = name;
        this.defValue = defValue;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDefValue() {
        return defValue;
    }
}
