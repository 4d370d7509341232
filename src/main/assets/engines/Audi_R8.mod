placeholder engine model Audi_R8
