// Stand-in for the host platform: a plain form view over one bill in memory; it keeps the keys it was asked
// to show again, the tips and the forms it showed.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;

public class FormView implements IFormView {

    private final IDataModel model;

    private final List<String> updatedKeys = new ArrayList<>();

    private final List<String> tips = new ArrayList<>();

    private final List<FormShowParameter> shownForms = new ArrayList<>();

    public FormView(IDataModel model) {
        this.model = model;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public void updateView(String key) {
        updatedKeys.add(key);
    }

    @Override
    public void updateView(String key, int row) {
        updatedKeys.add(key + "#" + row);
    }

    @Override
    public void showTipNotification(String message) {
        tips.add(message);
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String> getUpdatedKeys() {
        return updatedKeys;
    }

    public List<String> getTips() {
        return tips;
    }
}
