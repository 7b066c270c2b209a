// Stand-in for the host platform's form data model; the host hands it in.
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

public interface IDataModel {

    MainEntityType getDataEntityType();

    Object getValue(String name);

    Object getValue(String name, int row);
}
