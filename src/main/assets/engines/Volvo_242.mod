placeholder engine model Volvo_242
