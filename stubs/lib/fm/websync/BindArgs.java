// Stand-in for the Frozen Mountain IceLink/WebSync SDK, which can't be had here.
package fm.websync;

import fm.SingleAction;

public class BindArgs {
    final Record[] records;
    SingleAction<BindSuccessArgs> onSuccess;
    SingleAction<BindFailureArgs> onFailure;

    public BindArgs(String key, String valueJson) {
        this(new Record(key, valueJson));
    }

    public BindArgs(Record record) {
        this(new Record[]{record});
    }

    public BindArgs(Record[] records) {
        this.records = records;
    }

    public void setOnSuccess(SingleAction<BindSuccessArgs> a) {
        onSuccess = a;
    }

    public void setOnFailure(SingleAction<BindFailureArgs> a) {
        onFailure = a;
    }
}
