package com.fenvabex.utils;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class JacksonUtils {
  /**
   * Beans are written from their fields; null fields are left out.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper()
    .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY)
    .setSerializationInclusion(JsonInclude.Include.NON_NULL);

  /**
   * @return the bean as JSON, or null if it can't be written
   */
  public static String beanAsString(Object bean) {
    try {
      // With field visibility ANY, private fields that have no getter are written too.
      return MAPPER.writeValueAsString(bean);
    }
    catch (JsonProcessingException e) {
      e.printStackTrace();
      // Callers get null on failure and must check it before sending.
      return null;
    }
  }
}
