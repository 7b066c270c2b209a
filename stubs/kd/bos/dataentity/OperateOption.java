// Stand-in for the host platform's operation options; the stand-in save takes none.
package kd.bos.dataentity;

public class OperateOption {

    public static OperateOption create() {
        return new OperateOption();
    }
}
