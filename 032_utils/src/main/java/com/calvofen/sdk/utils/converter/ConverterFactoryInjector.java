package com.calvofen.sdk.utils.converter;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

/**
 * Gives every Retrofit instance of the SDK the same JSON converter.
 */
public class ConverterFactoryInjector {

    /**
     * Unknown fields in answers are skipped, so a backend adding fields does not break parsing.
     */
    @NonNull
    private final JacksonConverterFactory factory = JacksonConverterFactory.create(
            new ObjectMapper().disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES));

    /**
     * Adds the converter to the builder and returns that same builder.
     */
    @NonNull
    public Retrofit.Builder manageConverterFactoryRegistration(@NonNull Retrofit.Builder builder) {
        return builder.addConverterFactory(factory);
    }
}
