placeholder engine model Audi_S6_V10
