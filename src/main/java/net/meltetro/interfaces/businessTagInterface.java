package net.meltetro.interfaces;

import net.meltetro.model.Tag;

public interface businessTagInterface {

    /**
     * A whole Tag object is passed.
     */
    void toChatAcivity(Tag businessTag);
}
