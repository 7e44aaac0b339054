package com.elnevia.apiinstance;

import java.util.Set;

/** The part of an instance the shared lookup logic needs from its subclass. */
public interface ApiInstanceBase {
  /**
   * @return the set of loaded languages
   */
  Set<String> getLanguages();
}
