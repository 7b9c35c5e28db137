/*
 * Stand-in for the platform: a list as its plug-ins see it.
 */
package kd.bos.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    IDataModel getListModel();
}
