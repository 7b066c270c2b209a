// Stand-in for the host platform's form view; the host hands it in.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    void showErrorNotification(String message);

    FormShowParameter getFormShowParameter();
}
