package com.brivatro.weather.service;

import com.brivatro.weather.models.Location.Address;
import com.google.gson.reflect.TypeToken;

/** The Gson type of the stored current-location address that AlarmService and LockScreen read. */
class AddressTypeToken extends TypeToken<Address> {
}
