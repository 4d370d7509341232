placeholder engine model Porsche_997
