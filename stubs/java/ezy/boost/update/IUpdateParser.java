// Stand-in for czy1121/update's parser (ezy.boost.update 1.1.1, jitpack only).
package ezy.boost.update;

public interface IUpdateParser {
    UpdateInfo parse(String source) throws Exception;
}
