// Stand-in for the host platform's metadata interface: anything with a name.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
