package net.meltetro.interfaces;

import net.meltetro.model.Tag;

public interface businessTagInterface {

    /**
     * Despite the parameter name, a whole Tag object is passed.
     */
    void toChatAcivity(Tag tagName);
}
