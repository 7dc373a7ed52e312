// Stand-in for the host platform: a form shown to the user, over its data model.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;

public interface IFormView {

    IDataModel getModel();

    /** Shows the field or entry's current values again. */
    void updateView(String key);

    void updateView(String key, int row);

    void showTipNotification(String message);

    void showForm(FormShowParameter parameter);
}
